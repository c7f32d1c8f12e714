/*
 * Describes an Iconify icon font: the bundled TTF asset path plus every constant of XertIcons as
 * its glyphs.
 */
package com.example.xert_icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class XertModule implements IconFontDescriptor {
    @Override public String ttfFileName() {
        return "iconify/xert-icomoon.ttf";
    }
    @Override public Icon[] characters() {
        return XertIcons.values();
    }
}
