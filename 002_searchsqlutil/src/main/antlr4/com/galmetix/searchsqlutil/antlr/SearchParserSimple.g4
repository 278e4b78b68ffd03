// The search language of SearchSQLUtil without commands: elements (words, or "quoted phrases"),
// each may be negated by a leading '-', separated by spaces; AND, OR and parentheses are plain text.
grammar SearchParserSimple;

r : element (WS element)* ;

element : modifier? content ;

modifier : '-' ;

content
    : '"' text_with_spaces '"'
    | TEXT_WITHOUT_SPACES
    ;

text_with_spaces : (TEXT_WITHOUT_SPACES | WS | '-')* ;

WS : [ \t\r\n]+ ;
TEXT_WITHOUT_SPACES : ~[ \t\r\n"\-] ~[ \t\r\n"]* ;
