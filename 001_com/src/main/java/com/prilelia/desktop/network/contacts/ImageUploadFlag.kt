/*
 * Holds a single read-only boolean, hasUploadedImage, fixed at construction.
 */
package com.prilelia.desktop.network.contacts

class ImageUploadFlag(val hasUploadedImage: Boolean)
