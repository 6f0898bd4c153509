package com.fenvalor.gamification.share;

import android.content.Context;
import android.content.Intent;

public final class GamificationShareChooser {
    private GamificationShareChooser() {
    }

    public static Intent create(Context context, Intent shareIntent, String title) {
        return Intent.createChooser(shareIntent, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
