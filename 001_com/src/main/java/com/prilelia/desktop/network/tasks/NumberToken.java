/*
 * Reads a run of digits, as judged by the owner's isDigit, from a string starting at an offset.
 * The next character, if any, becomes the suffix, and position points just past it.
 */
package com.prilelia.desktop.network.tasks;

final class NumberToken {
	private CalDavClient owner;
	
    public int value;
    public char suffix;
    public int position;
	
    public NumberToken(CalDavClient owner,String value, int startPos) {
    	this.owner = owner;
        StringBuilder val = new StringBuilder();
        while (startPos < value.length() && this.owner.isDigit(value.charAt(startPos))) {
            val.append(value.charAt(startPos++));
        }
        // If there are no digits at startPos, parseInt receives an empty string and throws
        // NumberFormatException.
        this.value = Integer.parseInt(val.toString());
        if (startPos < value.length()) {
            this.suffix = value.charAt(startPos++);
        }
        this.position = startPos;
    }
	
}
