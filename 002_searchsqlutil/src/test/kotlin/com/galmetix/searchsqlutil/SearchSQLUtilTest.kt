package com.galmetix.searchsqlutil

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.sql.DriverManager

class SearchSQLUtilTest {

    private fun where(search: String, andOr: Boolean = true) = SearchSQLUtil(search, andOr).getSQLLikeText("E.title")

    @Test
    fun whereClauseSelectsWhatTheSearchSays() {
        val command = where("first \"text to include\" -excluded or (second AND third)")
        // Lower-case "or" is a search word; quotes and parentheses vanish, and "-excluded" keeps
        // its word without the minus.
        assertEquals(listOf("%first%", "%text to include%", "%excluded%", "%or%", "%second%", "%third%"), command.params)

        DriverManager.getConnection("jdbc:derby:memory:search;create=true").use { connection ->
            connection.createStatement().execute("CREATE TABLE E (title VARCHAR(200))")
            val titles = listOf(
                "first text to include or second third",
                "first text to include or second",
                "first text to include or excluded second third",
                "first include text or second third",
                "text to include or second third")
            // Titles are put into the SQL as literals; none of them holds a quote.
            titles.forEach { connection.createStatement().execute("INSERT INTO E VALUES ('$it')") }
            val statement = connection.prepareStatement("SELECT title FROM E WHERE " + command.sql)
            // JDBC parameters are 1-based.
            command.params.forEachIndexed { index, s -> statement.setString(index + 1, s) }
            val found = statement.executeQuery().use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
            // Only the first title has every word and the whole phrase without "excluded": the
            // second lacks "third", the fourth breaks the phrase, and the fifth lacks "first".
            assertEquals(listOf("first text to include or second third"), found)
        }
    }

    @Test
    fun phrasesAndQuotesBecomeOneParameterEach() {
        val command = where("\"a -b (c)\" O'Brien")
        assertEquals("E.title LIKE ? OR (E.title LIKE ?)", command.sql)
        // The apostrophe becomes a space: O'Brien is searched as "O Brien".
        assertEquals(listOf("%a -b (c)%", "%O Brien%"), command.params)
    }

    @Test
    fun aNegatedElementMakesTheDefaultJoinAnd() {
        // Without a negated element the default join is OR; every element after the first is put
        // in parentheses.
        assertEquals("E.title LIKE ? OR (E.title LIKE ?) OR (E.title LIKE ?)", where("a b c").sql)
        assertEquals("E.title LIKE ? AND (E.title LIKE ?) AND (E.title NOT LIKE ?)", where("a b -c").sql)
        assertEquals("E.title NOT LIKE ? AND (E.title LIKE ?)", where("-a b").sql)
        assertEquals(true, SearchSQLUtil("a -b c").isMatching("a and c"))
        assertEquals(false, SearchSQLUtil("a -b c").isMatching("a and c and b"))
        // Plain "a b" joins with OR, so "b" alone matches.
        assertEquals(true, SearchSQLUtil("a b").isMatching("only b"))
    }

    @Test
    fun explicitAndOrOverrideTheDefaultAndOnlyInUpperCase() {
        // The explicit OR is kept between a and -b; the negation still makes the default join AND.
        assertEquals("E.title LIKE ? OR (E.title NOT LIKE ?) AND (E.title LIKE ?)", where("a OR -b c").sql)
        val lower = where("a or b")
        assertEquals("E.title LIKE ? OR (E.title LIKE ?) OR (E.title LIKE ?)", lower.sql)
        assertEquals(listOf("%a%", "%or%", "%b%"), lower.params)
        // Upper-case AND here is the join, not a word; ANDROID and ORDER are not split.
        assertEquals(listOf("%ANDROID%", "%ORDER%"), where("ANDROID AND ORDER").params)
    }

    @Test
    fun parenthesesGroupALevelWithItsOwnDefaultJoin() {
        val command = where("( a b ) -c")
        assertEquals("(E.title LIKE ? OR (E.title LIKE ?)) AND (E.title NOT LIKE ?)", command.sql)
        assertEquals(listOf("%a%", "%b%", "%c%"), command.params)
        // The inner group takes AND from its own -c, while the outer level stays OR.
        assertEquals("E.title LIKE ? OR ((E.title LIKE ? AND (E.title NOT LIKE ?)))", where("a (b -c)").sql)
    }

    @Test
    fun withoutCommandsOnlySpaceAndMinusAreSpecial() {
        // With andOr false, parentheses and OR stay words and a hyphen inside a word negates
        // nothing; all elements are joined with AND.
        val command = where("(a OR e-mail) -c", false)
        assertEquals("(E.title LIKE ?) AND (E.title LIKE ?) AND (E.title LIKE ?) AND (E.title NOT LIKE ?)", command.sql)
        assertEquals(listOf("%(a%", "%OR%", "%e-mail)%", "%c%"), command.params)
        // Quotes still make one parameter of a phrase.
        assertEquals(listOf("%x y%", "%z%"), where("\"x y\" z", false).params)
    }
}
