package com.example.xert_icons;

import com.joanzapata.iconify.Icon;

/**
 * Glyphs of the icon font named in XertModule, each at a private-use code point. The key is the
 * name with dashes, as written in text, e.g. {mf-xert-logo}.
 */
public enum XertIcons implements Icon {
    mf_xert_logo('\ue900'),
    mf_strava_logo('\ue901');

    private final char character;

    XertIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
