/*
 * Keeps two friend sets in memory: a manual list of names, saved as JSON in the Fabric config
 * directory, and a social list that applySocialSnapshot replaces as a whole and indexes three ways
 * (entry uuid, playerUuid, lowercased username). initialize reads the file once. addFriend,
 * removeFriend and clearFriends change only the manual list and rewrite the whole file after each
 * change. Name lookups check both lists, UUID lookups check only the social indexes, and
 * getFriends merges both lists into one. Every public lookup and change except
 * isFriend(class_1657) synchronizes on the single shared instance.
 */
package com.vallalor.friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns the local friend list and persists it to disk.
 */
@Environment(EnvType.CLIENT)
public final class FriendsManager {
    private static final Logger LOGGER = LogManager.getLogger("AnomaFriends");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * sanitizeName checks the trimmed length against this, both for typed input and for names read
     * from the file.
     */
    private static final int MAX_NAME_LENGTH = 32;

    /**
     * Eager singleton: the constructor resolves the config path, so FabricLoader must be available
     * when this class initializes.
     */
    private static final FriendsManager INSTANCE = new FriendsManager();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Path filePath;
    /**
     * Key is the Locale.ROOT lowercase form and value is the trimmed spelling as entered; adding
     * "Steve" stores "steve" -> "Steve", so adding "STEVE" later is rejected. Insertion order
     * decides the order in the file and in getFriends.
     */
    private final Map<String, String> friendsByNormalizedName = new LinkedHashMap<>();
    /**
     * The three social indexes are cleared and refilled together, so one entry can appear in all
     * of them.
     */
    private final Map<UUID, FriendSocialModels.FriendEntry> socialFriendsByUuid = new LinkedHashMap<>();
    private final Map<UUID, FriendSocialModels.FriendEntry> socialFriendsByPlayerUuid = new LinkedHashMap<>();
    private final Map<String, FriendSocialModels.FriendEntry> socialFriendsByNormalizedName = new LinkedHashMap<>();

    private FriendsManager() {
        this.filePath = FabricLoader.getInstance().getConfigDir().resolve("anoma_friends.json");
    }

    public static FriendsManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return this.initialized.get();
    }

    public void initialize() {
        // Only the first call loads. The flag is set before load runs, so isInitialized can report
        // true while loading is still in progress.
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }

        this.load();
    }

    public synchronized List<String> getFriends() {
        // Social usernames come first, then manual names. The set drops only exact duplicates, so
        // social "Steve" and manual "steve" both appear. The result is an unmodifiable copy.
        Set<String> names = new LinkedHashSet<>();
        for (FriendSocialModels.FriendEntry friend : this.socialFriendsByUuid.values()) {
            if (friend.username() != null && !friend.username().isBlank()) {
                names.add(friend.username());
            }
        }
        names.addAll(this.friendsByNormalizedName.values());
        return List.copyOf(names);
    }

    public synchronized boolean isFriend(String name) {
        if (name == null) {
            return false;
        }
        // Matching ignores case but the argument is not trimmed, so " Steve" does not match
        // "Steve".
        String normalized = normalize(name);
        return this.friendsByNormalizedName.containsKey(normalized)
            || this.socialFriendsByNormalizedName.containsKey(normalized);
    }

    public boolean isFriend(class_1657 player) {
        // This method is not synchronized; each delegated isFriend call takes the lock separately.
        if (player == null || player.method_7334() == null) {
            return false;
        }

        UUID profileUuid = player.method_7334().id();
        // The id is checked first. When it is null or unknown, the name from the same
        // method_7334() result is tried.
        if (profileUuid != null && this.isFriend(profileUuid)) {
            return true;
        }

        return this.isFriend(player.method_7334().name());
    }

    public synchronized boolean isFriend(UUID uuid) {
        if (uuid == null) {
            return false;
        }

        // A UUID matches if it equals either an entry's uuid or its playerUuid.
        return this.socialFriendsByUuid.containsKey(uuid) || this.socialFriendsByPlayerUuid.containsKey(uuid);
    }

    public synchronized void applySocialSnapshot(FriendSocialModels.SnapshotResponse snapshot) {
        // Clearing comes first, so a null snapshot or a null friends list leaves the social set
        // empty. The manual list and the file are never touched here.
        this.socialFriendsByUuid.clear();
        this.socialFriendsByPlayerUuid.clear();
        this.socialFriendsByNormalizedName.clear();

        if (snapshot == null || snapshot.friends() == null) {
            return;
        }

        for (FriendSocialModels.FriendEntry friend : snapshot.friends()) {
            if (friend == null) {
                continue;
            }

            // An entry whose UUIDs are missing or malformed is still indexed by username. A later
            // entry with the same key overwrites an earlier one.
            UUID uuid = parseUuid(friend.uuid());
            if (uuid != null) {
                this.socialFriendsByUuid.put(uuid, friend);
            }

            UUID playerUuid = parseUuid(friend.playerUuid());
            if (playerUuid != null) {
                this.socialFriendsByPlayerUuid.put(playerUuid, friend);
            }

            if (friend.username() != null && !friend.username().isBlank()) {
                this.socialFriendsByNormalizedName.put(normalize(friend.username()), friend);
            }
        }
    }

    public synchronized String addFriend(String name) {
        // sanitizeName throws IllegalArgumentException for bad input, before any state changes.
        String sanitized = sanitizeName(name);
        String normalized = normalize(sanitized);

        // Duplicates are checked only against the manual list, so a name already in the social
        // list can still be added.
        if (this.friendsByNormalizedName.containsKey(normalized)) {
            throw new IllegalArgumentException("Player '" + sanitized + "' is already in friends");
        }

        this.friendsByNormalizedName.put(normalized, sanitized);
        this.save();
        return sanitized;
    }

    public synchronized String removeFriend(String name) {
        String sanitized = sanitizeName(name);
        // Removal ignores case and returns the stored spelling; removing "STEVE" returns "Steve".
        // Social entries are unaffected.
        String removed = this.friendsByNormalizedName.remove(normalize(sanitized));
        if (removed == null) {
                throw new IllegalArgumentException("Player '" + sanitized + "' is not in friends");
        }

        this.save();
        return removed;
    }

    public synchronized int clearFriends() {
        int removedCount = this.friendsByNormalizedName.size();
        // Nothing to clear, so the file is not rewritten.
        if (removedCount == 0) {
            return 0;
        }

        this.friendsByNormalizedName.clear();
        this.save();
        return removedCount;
    }

    private synchronized void load() {
        // Clearing first means a missing or unreadable file leaves an empty manual list.
        this.friendsByNormalizedName.clear();

        if (!Files.exists(this.filePath)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(this.filePath, StandardCharsets.UTF_8)) {
            // Malformed JSON raises a RuntimeException, which the outer catch handles.
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                LOGGER.warn("Ignoring invalid friends file at {}", this.filePath);
                return;
            }

            JsonObject root = element.getAsJsonObject();
            JsonElement friendsElement = root.get("friends");
            // A missing or non-array "friends" field leaves the list empty without logging.
            if (friendsElement == null || !friendsElement.isJsonArray()) {
                return;
            }

            for (JsonElement friendElement : friendsElement.getAsJsonArray()) {
                // Primitives other than strings are read through getAsString, so the number 123
                // becomes the name "123".
                if (!friendElement.isJsonPrimitive()) {
                    continue;
                }

                // The per-entry catch skips a name that fails sanitizeName without stopping the
                // loop.
                try {
                    String sanitized = sanitizeName(friendElement.getAsString());
                    this.friendsByNormalizedName.put(normalize(sanitized), sanitized);
                } catch (IllegalArgumentException exception) {
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Names read before the failure stay loaded. The file is copied to
            // anoma_friends.json.bak, replacing any older backup, so its content survives the next
            // save that overwrites it.
            LOGGER.error("Failed to load friends file from {}", this.filePath, exception);
            try {
                Files.copy(this.filePath, this.filePath.resolveSibling(this.filePath.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyException) {
                LOGGER.error("Failed to back up friends file {}", this.filePath, copyException);
            }
        }
    }

    private synchronized void save() {
        // The whole manual list is written in map order. TRUNCATE_EXISTING makes a shorter list
        // fully replace older content.
        JsonObject root = new JsonObject();
        JsonArray friendsArray = new JsonArray();

        for (String friend : this.friendsByNormalizedName.values()) {
            friendsArray.add(friend);
        }

        root.add("friends", friendsArray);

        try {
            Files.createDirectories(this.filePath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(
                this.filePath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            // Write errors are only logged, and the in-memory change is kept.
            LOGGER.error("Failed to save friends file to {}", this.filePath, exception);
        }
    }

    /**
     * Accepts a non-null name that, once trimmed, is non-empty, at most 32 characters and free of
     * inner whitespace. "  Alex  " becomes "Alex", while "Al ex" is rejected.
     */
    private static String sanitizeName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Specify player name");
        }

        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Specify player name");
        }

        if (trimmed.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Player name must not be longer than " + MAX_NAME_LENGTH + " characters");
        }

        for (int index = 0; index < trimmed.length(); index++) {
            if (Character.isWhitespace(trimmed.charAt(index))) {
                throw new IllegalArgumentException("Player name must not contain spaces");
            }
        }

        return trimmed;
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps case folding independent of the system's default locale.
        return name.toLowerCase(Locale.ROOT);
    }

    private static UUID parseUuid(String rawUuid) {
        // Null means missing, blank or malformed, and tells applySocialSnapshot to skip that
        // index.
        if (rawUuid == null || rawUuid.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
