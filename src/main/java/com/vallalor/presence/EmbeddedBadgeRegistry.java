/*
 * Resolves badge ids to descriptors and builds components that prefix a label with a colored badge
 * glyph and a space. resolve falls back to the shared badge for any null, blank or unknown id, so
 * every builder gets a descriptor. The decorate methods first look for the glyph with hasBadge and
 * skip the prefix when it is present, which keeps repeated decoration from stacking badges. The
 * full and compact variants differ only in the font source they apply.
 */
package com.vallalor.presence;

import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class EmbeddedBadgeRegistry
{
    public static final String SHARED_BADGE_ID = "mod-user";
    public static final String OWNER_BADGE_ID = "owner";
    /**
     * Both badges share this glyph and font and differ only in color, so hasBadge detects either
     * of them.
     */
    private static final String BADGE_GLYPH = "\uE000";

    private static final class_2960 BADGE_FONT = class_2960.method_60655("anomatweaks", "presence_badge");
    private static final class_2960 COMPACT_BADGE_FONT = class_2960.method_60655("anomatweaks", "presence_badge_ui");
    private static final class_11719 BADGE_FONT_SOURCE = new class_11719.class_11721(BADGE_FONT);
    private static final class_11719 COMPACT_BADGE_FONT_SOURCE = new class_11719.class_11721(COMPACT_BADGE_FONT);
    private static final Map<String, BadgeDescriptor> BADGES = Map.of(
        SHARED_BADGE_ID,
        new BadgeDescriptor(SHARED_BADGE_ID, BADGE_GLYPH, BADGE_FONT, 0x4AA3FF),
        OWNER_BADGE_ID,
        new BadgeDescriptor(OWNER_BADGE_ID, BADGE_GLYPH, BADGE_FONT, 0xFF4D4D)
    );

    private EmbeddedBadgeRegistry()
    {
    }

    public static BadgeDescriptor resolve(String badgeId)
    {
        if (badgeId == null || badgeId.isBlank())
        {
            return BADGES.get(SHARED_BADGE_ID);
        }

        // Ids are trimmed before lookup: " owner " finds the owner badge, while "Owner" falls back
        // to the shared one because the match is case-sensitive.
        return BADGES.getOrDefault(badgeId.trim(), BADGES.get(SHARED_BADGE_ID));
    }

    public static boolean hasBadge(class_2561 text)
    {
        // Checks the flattened string of the component, so the glyph anywhere in that string
        // counts, whether or not this registry added it.
        return text != null && text.getString().indexOf(BADGE_GLYPH) >= 0;
    }

    public static class_5250 createBadgePrefix()
    {
        return createBadgePrefix(SHARED_BADGE_ID);
    }

    public static class_5250 createBadgePrefix(String badgeId)
    {
        BadgeDescriptor descriptor = resolve(badgeId);
        // A new font source is built from the descriptor's fontId on each call, whereas the
        // compact variant reuses a fixed source and ignores fontId.
        class_5250 badgeText = class_2561.method_43470(descriptor.symbol()).method_10862(
            class_2583.field_24360
                .method_27704(new class_11719.class_11721(descriptor.fontId()))
                .method_36139(descriptor.color())
        );
        // The prefix is the styled glyph followed by one space with no style applied, both
        // appended onto a fresh component from method_43473.
        return class_2561.method_43473().method_10852(badgeText).method_10852(class_2561.method_43470(" "));
    }

    public static class_5250 createCompactBadgePrefix()
    {
        return createCompactBadgePrefix(SHARED_BADGE_ID);
    }

    public static class_5250 createCompactBadgePrefix(String badgeId)
    {
        BadgeDescriptor descriptor = resolve(badgeId);
        class_5250 badgeText = class_2561.method_43470(descriptor.symbol()).method_10862(
            class_2583.field_24360
                .method_27704(COMPACT_BADGE_FONT_SOURCE)
                .method_36139(descriptor.color())
        );
        return class_2561.method_43473().method_10852(badgeText).method_10852(class_2561.method_43470(" "));
    }

    public static class_5250 decorateLabel(class_2561 original)
    {
        return decorateLabel(original, SHARED_BADGE_ID);
    }

    public static class_5250 decorateLabel(class_2561 original, String badgeId)
    {
        if (hasBadge(original))
        {
            // An original that already carries the glyph is returned through method_27661 without
            // a second prefix. A null original makes hasBadge false and then fails with
            // NullPointerException in requireNonNull below.
            return Objects.requireNonNull(original, "original").method_27661();
        }

        return class_2561.method_43473().method_10852(createBadgePrefix(badgeId)).method_10852(Objects.requireNonNull(original, "original"));
    }

    public static class_5250 decorateCompactLabel(class_2561 original)
    {
        return decorateCompactLabel(original, SHARED_BADGE_ID);
    }

    public static class_5250 decorateCompactLabel(class_2561 original, String badgeId)
    {
        if (hasBadge(original))
        {
            return Objects.requireNonNull(original, "original").method_27661();
        }

        return class_2561.method_43473().method_10852(createCompactBadgePrefix(badgeId)).method_10852(Objects.requireNonNull(original, "original"));
    }

    @Environment(EnvType.CLIENT)
    public record BadgeDescriptor(String id, String symbol, class_2960 fontId, int color)
    {
    }
}
