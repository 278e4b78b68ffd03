// The search language of SearchSQLUtil: elements (words, or "quoted phrases"), each may be negated
// by a leading '-', joined by a space (the default join), AND or OR (upper case only), and grouped
// by parentheses. One level (the whole text, or the inside of a group) holds all its elements side
// by side, so that its default join (OR, or AND when one of them is negated) is decided for the level.
grammar SearchParser;

@parser::members {
    /** The whole search text. */
    public final RContext r() throws RecognitionException {
        return r(false);
    }
}

// single: an element or group after a join, which takes no further elements of its own
r[boolean single]
    : (element | '(' WS? r[false] WS? ')') ({!$single}? command r[true])*
    ;

element : modifier? content ;

modifier : '-' ;

content
    : '"' text_with_spaces '"'
    | TEXT_WITHOUT_SPACES
    ;

text_with_spaces : (TEXT_WITHOUT_SPACES | WS | AND | OR | '-' | '(' | ')')* ;

command
    : WS? (AND | OR) WS?
    | WS
    ;

AND : 'AND' ;
OR : 'OR' ;
WS : [ \t\r\n]+ ;
TEXT_WITHOUT_SPACES : ~[ \t\r\n"()\-] ~[ \t\r\n"()]* ;
