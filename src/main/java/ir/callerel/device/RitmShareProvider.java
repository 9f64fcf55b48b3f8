/*
 * Inherits all behaviour from FileProvider, which serves app files through content URIs.
 */
package ir.callerel.device;

import androidx.core.content.FileProvider;

public final class RitmShareProvider extends FileProvider {
}
