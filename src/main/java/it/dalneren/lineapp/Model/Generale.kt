/*
 * Holds four mutable text fields, and the class declares nothing else.
 */
package it.dalneren.lineapp.Model

class Generale(
    var workout:String,
    var synoptic:String,
    var banner:String,
    var banner_img:String)
{
}
