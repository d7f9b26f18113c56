/*
 * Looks up lyrics with two blocking HTTP GETs. The first is a song search whose JSON gives the
 * first hit's page path; the second fetches that page's HTML. extractLyrics cuts out each lyrics
 * container, and decodeEntities turns character references back into text. get returns a body only
 * on status 200. fetchFromGenius turns a null body, a parse error or any exception into a null
 * result. The base address is read from a system property on each call.
 */
package com.vallalor.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Looks up a track's lyrics on Genius: the first song found by its search, then the lyrics on that song's page.
 */
@Environment(EnvType.CLIENT)
public final class LyricsFetcher {
    /**
     * Applies both to opening the connection and to each request's response, and a lookup makes
     * two requests.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
    /** Overridden by -Danoma.lyrics.base-url, as the presence server's address is. */
    private static final String DEFAULT_BASE_URL = "https://genius.com";
    private static final Pattern DIV_TAG = Pattern.compile("<(/?)div\\b[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private LyricsFetcher() {}

    /** Blocks until the lyrics are in; null when the track is not found or the lookup fails. */
    public static String fetchFromGenius(String artist, String title) {
        try {
            String base = System.getProperty("anoma.lyrics.base-url", DEFAULT_BASE_URL);
            // Artist and title are joined with a space and form-encoded, so spaces become '+' and
            // non-ASCII characters become UTF-8 percent escapes.
            String query = URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8);
            String search = get(base + "/api/search/song?per_page=1&q=" + query);
            if (search == null) return null;

            // Walks response.sections[].hits[].result.path; a missing member throws, and the
            // catch-all below returns null.
            for (JsonElement section : JsonParser.parseString(search).getAsJsonObject()
                    .getAsJsonObject("response").getAsJsonArray("sections")) {
                for (JsonElement hit : section.getAsJsonObject().getAsJsonArray("hits")) {
                    String page = get(base + hit.getAsJsonObject().getAsJsonObject("result").get("path").getAsString());
                    String lyrics = page == null ? "" : extractLyrics(page);
                    // Returns on the first hit of the first section that has one, so only one page
                    // is fetched; an empty extraction counts as not found.
                    return lyrics.isEmpty() ? null : lyrics;
                }
            }
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the calling thread still sees the interrupt after
            // this method swallows the exception.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(REQUEST_TIMEOUT)
            .header("User-Agent", "Mozilla/5.0")
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? response.body() : null;
    }

    /** The text of every lyrics container of a song page, line breaks kept. */
    private static String extractLyrics(String html) {
        StringBuilder lyrics = new StringBuilder();
        int at = 0;
        while ((at = html.indexOf("data-lyrics-container=\"true\"", at)) >= 0) {
            // Content starts after the '>' that closes the tag carrying the attribute.
            int start = html.indexOf('>', at) + 1;
            int end = html.length();
            // Depth starts at 1 for the container's own div, so the loop stops at its matching
            // close; with <div><br></div></div> depth goes 2, 1, 0 and end is the start of the
            // last closing tag. With no matching close, end is the start of the last div tag
            // found, or the page length if there is none.
            int depth = 1;
            Matcher tag = DIV_TAG.matcher(html).region(start, html.length());
            while (depth > 0 && tag.find()) {
                depth += tag.group(1).isEmpty() ? 1 : -1;
                end = tag.start();
            }
            // Line breaks become newlines before all remaining tags are stripped, so inline markup
            // leaves only its text.
            String text = html.substring(start, end).replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
            if (!lyrics.isEmpty()) lyrics.append('\n');
            lyrics.append(decodeEntities(text).strip());
            // Resuming at the container's end skips any container nested inside it, so its text is
            // not added twice.
            at = end;
        }
        return lyrics.toString().strip();
    }

    private static String decodeEntities(String text) {
        return ENTITY.matcher(text).replaceAll(match -> {
            String entity = match.group(1);
            String decoded = switch (entity) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                // Numeric references are decimal after '#' or hex after '#x', so &#39; and &#x27;
                // both give an apostrophe; a code point Character.toString rejects throws, and the
                // catch in fetchFromGenius returns null.
                default -> Character.toString(entity.startsWith("#x")
                    ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1)));
            };
            // quoteReplacement stops a decoded '$' or backslash from being read by replaceAll as a
            // group reference.
            return Matcher.quoteReplacement(decoded);
        });
    }
}
