package com.galmetix.searchsqlutil

import com.galmetix.searchsqlutil.antlr.SearchParserLexer
import com.galmetix.searchsqlutil.antlr.SearchParserParser
import com.galmetix.searchsqlutil.antlr.SearchParserSimpleLexer
import com.galmetix.searchsqlutil.antlr.SearchParserSimpleParser
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream

/**
 * Parses a search String in the form of:
 * <br/>
 * first "text to include" element= -negated "text to exclude" element or (default)second element AND (thirdelement AND NOT fourth element)
 * <br/>
 * The default grouping is OR or AND NOT if the whole expression has at least one element negated, e.g. -a b will be combined with and filters b only, but a OR b will match both.
 * Both can be joined with "AND" or "OR", both upper case and no noise words are allowed
 *
 *@param[searchString] The search string as entered by the user, e.g. first "text to include" element -"text to exclude" element or (second element AND third element)
 *
 * @param[supportAndOrCommands] If true Commands like AND and OR are supported - if false only " " and "-" are supported
 */
class SearchSQLUtil @JvmOverloads constructor(searchString: String, supportAndOrCommands:Boolean = true) {

    private companion object {
        private fun buildR(rContext: SearchParserParser.RContext): R {
            return getFirstRFrom(rContext)
        }

        private fun getFirstRFrom(rContext: SearchParserParser.RContext): R {
            // A "-" on this element or a direct child switches the implicit joiner from OR to AND,
            // so "-a b" means b without a.
            val defaultCommand = if (isHasInvertedElement(rContext)) {
                    Command(CommandType.AND)
                } else {
                    Command(CommandType.OR)
                }
            val commands = rContext.command().map { command: SearchParserParser.CommandContext -> getCommand(command, defaultCommand) }.toList()
            // With an element, every sub r follows it; without one, the first sub r leads and the
            // rest follow.
            return if (rContext.element() != null) {
                val element = Element(
                    rContext.element()?.modifier()?.text,
                    rContext.element().content().text_with_spaces()?.text ?: rContext.element().content().TEXT_WITHOUT_SPACES()?.text ?: "")
                val rList =
                    rContext.r()
                        .map { subRContext: SearchParserParser.RContext ->
                            buildR(
                                subRContext
                            )
                        }.toList()
                R(null, element, commands, rList)
            } else {
                val firstR =
                    getFirstRFrom(rContext.r().first())
                val rList =
                    rContext.r().subList(1, rContext.r().size)
                        .map { subRContext: SearchParserParser.RContext ->
                            buildR(
                                subRContext
                            )
                        }
                R(firstR,null, commands, rList)
            }

        }

        /**
         * Only this level and its direct children are inspected; deeper negations do not change
         * the default.
         */
        private fun isHasInvertedElement(rContext: SearchParserParser.RContext): Boolean {
            if (rContext.element()?.modifier()?.text == "-") {
                return true
            }
            if (rContext.r().any { context: SearchParserParser.RContext -> context.element()?.modifier()?.text == "-" }) {
                return true
            }
            return false
        }

        /**
         * Only an exact AND or OR after trimming counts; any other separator uses the default.
         */
        private fun getCommand(command: SearchParserParser.CommandContext,defaultCommand:Command): Command {
            return if (command.text.trim() == "AND") {
                Command(CommandType.AND)
            } else if (command.text.trim() == "OR") {
                Command(CommandType.OR)
            } else {
                defaultCommand
            }
        }
        private fun buildR(rContext: SearchParserSimpleParser.RContext): R {
            return getFirstRFrom(rContext)
        }

        /**
         * The simple grammar is flat: the first element leads and all get one joiner, AND if any
         * is negated. If no element was parsed, first() throws NoSuchElementException.
         */
        private fun getFirstRFrom(rContext: SearchParserSimpleParser.RContext): R {
            val hasInverted = rContext.element().any{it.modifier()?.text == "-"}
            val commands = ArrayList<Command>()
            rContext.element().forEach{
                commands += if (hasInverted) Command(CommandType.AND) else Command(CommandType.OR)
            }
            val rList = rContext.element().map{R(null,Element(it.modifier()?.text,it.content()?.text_with_spaces()?.text ?: it.content()?.TEXT_WITHOUT_SPACES()?.text ?: ""),emptyList(),emptyList())}
            // For "-a b": SQL "(COL NOT LIKE ?) AND (COL LIKE ?)" with params "%a%", "%b%".
            return R(rList.first(),null,commands,rList.subList(1,rList.size))
        }

    }

    private val r: R

    class SQLCommand(val sql:String, val params:List<String>)
    /**
     * Builds a where clause for the given column, e.g. for a H2 Database:
     * <>
     *     <code>
     *         val searchSQL = SearchSQLUtil("a -b or c")
     *         val sqlCommand = searchSQL.getSQLLikeText("TABLE.SOMECOLUMN")
     *     </code>
     *     In JDBC you can use the where clause and params like
     *     <code>
     *         PreparedStatement stm = connection.prepareStatement("select * from TABLE where "+sqlCommand.sql);
     *         sqlCommand.params.forEachIndexed{index,s -> stm.setString(index+1,s)}
     *     </code>
     * </>
     * <br/>
     * Every search text is passed as a parameter surrounded by %, single quotes in it are replaced by spaces.
     */
    fun getSQLLikeText(columnName:String): SQLCommand {
        return getSQLLikeText(columnName,r)
    }

    /**
     * Params are added in the same left-to-right order as the ? placeholders, so they bind by
     * index.
     */
    private fun getSQLLikeText(columnName:String,r: R): SQLCommand = with (r) {
        val sb = StringBuffer()
        val params = ArrayList<String>()
        if (element != null) {
            if (element.modifier == "-") {
                sb.append("$columnName NOT LIKE ? ")
                params += getLikeText(element.text)
            } else {
                sb.append("$columnName LIKE ? ")
                params += getLikeText(element.text)
            }
        } else {
            // r1 is set whenever element is null, as built by getFirstRFrom.
            val sqlLikeText = getSQLLikeText(columnName,r1!!)
            sb.append("(" + sqlLikeText.sql + ") ")
            params += sqlLikeText.params
        }
        // commands[i] joins rList[i], so commands must be at least as long as rList.
        for (i in 0 until r.rList.size) {
            val command = r.commands[i]
            val r2 = r.rList[i]
            val sqlLikeText = getSQLLikeText(columnName,r2)
            sb.append(command.commandType.sql + " (" + sqlLikeText.sql + ") ")
            params += sqlLikeText.params
        }
        return SQLCommand(sb.toString().trim(),params)
    }

    /**
     * A quote becomes a space, so "it's" yields "%it s%".
     */
    private fun getLikeText(text: String) = "%${text.replace('\'', ' ')}%"

    private fun buildLikeString(like: ArrayList<String>): String {
        return like.joinToString(",","'%","%'") { it.replace('\'',' ') }
    }

    fun isMatching(text:String): Boolean {
        return matches(r,text)
    }

    /**
     * Case-insensitive substring test that "-" inverts; an empty term is contained in every text.
     */
    private fun matches(element: Element,text:String): Boolean {
        val invert = element.modifier == "-"
        val textOfElement = element.text
        val result = text.contains(textOfElement,true)
        return if (invert) {
            !result
        } else {
            result
        }
    }
    /**
     * Starting from true and AND, the first operand's result passes through unchanged; later
     * operands fold strictly left to right, so "a OR b AND c" evaluates as (a OR b) AND c.
     */
    private fun matches(r: R, text: String): Boolean {
        var found = true
        var command = Command(CommandType.AND)
        if (r.element != null) {
            found = command.combine(found,matches(r.element,text))
        } else {
            found = command.combine(found,matches(r.r1!!,text))
        }
        for (i in 0 until r.rList.size) {
            command = r.commands[i]
            val r2 = r.rList[i]
            found = command.combine(found,matches(r2,text))
        }
        return found
    }

    init {
        // Input is trimmed before lexing; the flag only picks which grammar reads it.
        if (supportAndOrCommands) {
            val parser = SearchParserParser(CommonTokenStream(SearchParserLexer(CharStreams.fromString(searchString.trim()))))
            val context = parser.r()
            r = buildR(context)
        } else {
            val parser = SearchParserSimpleParser(CommonTokenStream(SearchParserSimpleLexer(CharStreams.fromString(searchString.trim()))))
            val context = parser.r()
            r = buildR(context)
        }
    }

}
