// Stand-in for Mojang's brigadier CommandSyntaxException (the library cannot be had here): a command that cannot be parsed or run, with where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    /**
     * Unlike brigadier, built from a plain message, with no exception type.
     */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    /** The message, then the input up to the error and "<--[HERE]", as the game shows it. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
