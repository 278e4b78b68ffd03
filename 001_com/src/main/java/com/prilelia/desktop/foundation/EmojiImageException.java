package com.prilelia.desktop.foundation;

/**
 * The image of an emoji could not be provided.
 */
public final class EmojiImageException extends Exception {
}
