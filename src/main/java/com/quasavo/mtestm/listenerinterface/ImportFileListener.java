/*
 * Single callback receiving the File reported as uploaded during an import.
 */
package com.quasavo.mtestm.listenerinterface;

import java.io.File;

public interface ImportFileListener {
    
    void onFileUploaded(File file);
}
