package com.prilelia.desktop.model.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * The Picasa Web Albums user entry in its JSON form: the profile's thumbnail and author.
 */
class PicasaEntry {
    lateinit var entry: Entry

    class Entry {
        @get:JsonProperty("gphoto\$thumbnail")
        @set:JsonProperty("gphoto\$thumbnail")
        lateinit var thumbnail: Text
        var author: List<Author> = emptyList()
    }

    class Author {
        lateinit var uri: Text
    }

    /** A text node of the feed: {"$t": "value"}. */
    class Text {
        @get:JsonProperty("\$t")
        @set:JsonProperty("\$t")
        lateinit var t: String
    }
}
