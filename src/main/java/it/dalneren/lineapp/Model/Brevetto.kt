/*
 * Four mutable String properties; as a plain class, equality is identity-based.
 */
package it.dalneren.lineapp.Model

class Brevetto  (  var id_brevetto:String,
                   var tipo_brevetto:String,
                   var nome_brevetto:String,
                   var file:String
) {
}
