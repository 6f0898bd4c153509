package com.fenvalor.gamification.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class GamificationShareChooser {
    private GamificationShareChooser() {
    }

    public static Intent create(Context context, Intent shareIntent, String title) {
        Intent chooser = Intent.createChooser(shareIntent, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }
}
