/*
 * Callback that receives a copied file together with its destination.
 */
package com.garvanix.ci.tool;

import java.io.File;

public interface CopyFileListener {
	void oncopy(File file, File dest);
}
