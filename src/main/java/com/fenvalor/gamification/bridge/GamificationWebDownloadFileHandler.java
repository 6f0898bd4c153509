/*
 * Receives a file download from the page in steps: begin, indexed base64 chunks, and then finish
 * or cancel.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationWebDownloadFileHandler {
    void onDownloadFileBegin(WebShareFileCommand command);

    void onDownloadFileChunk(WebShareFileChunkCommand command);

    void onDownloadFileFinish(WebShareFileCommand command);

    void onDownloadFileCancel(WebShareFileCommand command);
}
