package com.fenvalor.gamification.bridge;

public interface GamificationWebShareFileHandler {
    void onShareFileBegin(WebShareFileCommand command);

    void onShareFileChunk(WebShareFileChunkCommand command);

    void onShareFileFinish(WebShareFileCommand command);

    void onShareFileCancel(WebShareFileCommand command);
}
