/*
 * Declares the app's FileProvider subclass, which adds no code of its own.
 */
package com.peldavo.nplayer;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
