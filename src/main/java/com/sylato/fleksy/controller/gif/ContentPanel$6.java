/*
 * Maps each ContentPanel.ContentType constant's ordinal to a fixed int case (FEATURED 1, IMOJI 2,
 * RIFFSY 3, URX 4) so code can switch on that int.
 */
package com.sylato.fleksy.controller.gif;

final class ContentPanel$6 {
    static final int[] $SwitchMap$com$sylato$fleksy$controller$gif$ContentPanel$ContentType = new int[ContentPanel.ContentType.values().length];

    static {
        // Each store has its own try, so a constant missing at run time throws a NoSuchFieldError
        // that is swallowed. Only that slot is left at 0, which matches no case.
        try {
            $SwitchMap$com$sylato$fleksy$controller$gif$ContentPanel$ContentType[ContentPanel.ContentType.FEATURED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$sylato$fleksy$controller$gif$ContentPanel$ContentType[ContentPanel.ContentType.IMOJI.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$sylato$fleksy$controller$gif$ContentPanel$ContentType[ContentPanel.ContentType.RIFFSY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$sylato$fleksy$controller$gif$ContentPanel$ContentType[ContentPanel.ContentType.URX.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
