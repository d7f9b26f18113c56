/*
 * Draws and drives the Friends tab. Each render rebuilds the layout from the frame, stores it, and
 * collects rows again from the social client's snapshot and the local friend list. The input
 * handlers hit-test against that stored layout and row list. Selection, scroll offset and the two
 * text fields are the tab's own state. Network actions are calls on the social client whose
 * results are not awaited: a local status is set at once, and the client's own status shows
 * whenever status.render returns false.
 */
package com.vallalor.menu;

import com.vallalor.friends.FriendSocialClient;
import com.vallalor.friends.FriendSocialModels;
import com.vallalor.friends.FriendsManager;
import com.vallalor.menu.WorkspaceSupport.Rect;
import com.vallalor.menu.settings.InputWidget.TextField;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/**
 * The Friends tab: the friend list (local names and friends of the social service), adding and removing friends,
 * friend requests sent and answered, and a conversation with a selected friend where coordinates can be shared.
 * Network answers arrive later; the tab reads the social client's snapshot and status every frame.
 */
@Environment(EnvType.CLIENT)
final class FriendsWorkspaceComponent {
    /**
     * The row pitch is ROW_HEIGHT + ROW_SPACING = 72; rowBounds, maxScroll and one scroll step all
     * use it.
     */
    private static final float ROW_HEIGHT = 64.0F;
    private static final float ROW_SPACING = 8.0F;
    private static final float FIELD_HEIGHT = 50.0F;
    private static final float MESSAGE_LINE_HEIGHT = 24.0F;

    private final FriendsManager friendsManager = FriendsManager.getInstance();
    private final FriendSocialClient socialClient = FriendSocialClient.getInstance();
    private final TextField nameField = new TextField("Player name", 16);
    private final TextField messageField = new TextField("Message", 256);
    private final WorkspaceSupport.Status status = new WorkspaceSupport.Status();
    /**
     * Social id of the open conversation; null means no conversation, which disables the message
     * field, Send and Share.
     */
    private String selectedUuid;
    private String selectedName;
    /**
     * Makes render ask for a poll once per opening; onMenuClosed clears it so the next opening
     * polls again.
     */
    private boolean polled;
    /**
     * Pixels scrolled from the top of the list, clamped to the range 0 to maxScroll on every
     * render and every scroll.
     */
    private float listScroll;
    /**
     * Replaced on every render and read by the click and scroll handlers, so input is matched
     * against the last drawn frame.
     */
    private List<Row> rows = List.of();
    private Layout layout;

    void render(Renderer2D renderer, FontObject font, MacroWorkspaceComponent.BoundingFrame frame, float blurFactor, double mouseX, double mouseY) {
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(font, "font");
        if (!polled) {
            socialClient.pollSoon();
            polled = true;
        }
        Layout current = buildLayout(WorkspaceSupport.frame(frame));
        layout = current;
        rows = collectRows();
        // Clamped again here because the row count can drop between frames, which lowers
        // maxScroll.
        listScroll = Math.max(0.0F, Math.min(listScroll, maxScroll(current)));

        WorkspaceSupport.renderShell(renderer, current.outer, blurFactor, "Friends", "Your friends, requests and messages");
        WorkspaceSupport.renderPane(renderer, current.listPane, "Friend List");
        WorkspaceSupport.renderTextField(renderer, font, nameField, current.nameField, null, current.nameField.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, current.addButton, "Add", false, current.addButton.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, current.requestButton, "Send Request", false, current.requestButton.contains(mouseX, mouseY));
        // Rows are drawn inside a rounded clip; the finally block pops it even if a row throws,
        // keeping the clip stack balanced.
        renderer.pushRoundedClipRect(current.list.x(), current.list.y(), current.list.width(), current.list.height(), 16.0F, 16.0F, 16.0F, 16.0F);
        try {
            if (rows.isEmpty()) {
                WorkspaceSupport.renderEmptyList(renderer, font, current.list, "No friends yet", "Add a player by name above.");
            }
            for (int i = 0; i < rows.size(); i++) {
                RowBounds bounds = rowBounds(current, i);
                // Only rows that overlap the list vertically are drawn, and the clip trims rows
                // that are partly visible.
                if (bounds.row.bottom() >= current.list.y() && bounds.row.y() <= current.list.bottom()) {
                    renderRow(renderer, font, rows.get(i), bounds, mouseX, mouseY);
                }
            }
        } finally {
            renderer.popClipRect();
        }
        renderConversation(renderer, font, current, mouseX, mouseY);
    }

    boolean handleMouseClick(double mouseX, double mouseY, int button) {
        Layout current = layout;
        // For any button other than the left one, or before the first render, nothing acts; the
        // return only reports whether the click landed inside the tab.
        if (current == null || button != 0) {
            return current != null && current.outer.contains(mouseX, mouseY);
        }
        // Each left click sets focus from scratch, so a click outside both fields unfocuses them.
        // The message field can gain focus only while a friend is selected.
        nameField.setFocused(current.nameField.contains(mouseX, mouseY));
        messageField.setFocused(selectedUuid != null && current.messageField.contains(mouseX, mouseY));
        // The branches are exclusive and checked in this order; Send and Share respond only while
        // a conversation is open.
        if (current.addButton.contains(mouseX, mouseY)) {
            addLocalFriend();
        } else if (current.requestButton.contains(mouseX, mouseY)) {
            sendRequest();
        } else if (current.list.contains(mouseX, mouseY)) {
            clickRow(current, mouseX, mouseY);
        } else if (selectedUuid != null && current.sendButton.contains(mouseX, mouseY)) {
            sendMessage();
        } else if (selectedUuid != null && current.shareButton.contains(mouseX, mouseY)) {
            socialClient.shareCurrentCoordinates(selectedUuid);
            status.set("Sharing your coordinates...", false);
        }
        // Returns true for any click inside outer, whether or not it hit a control.
        return current.outer.contains(mouseX, mouseY);
    }

    boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        Layout current = layout;
        // Only vertical scrolling over the list counts, and magnitudes up to 1e-4 are treated as
        // no scroll.
        if (current == null || !current.list.contains(mouseX, mouseY) || Math.abs(vertical) <= 1.0E-4D) {
            return false;
        }
        // One scroll unit moves one row pitch: vertical = 1 subtracts 72 px, moving toward the
        // top, and the result is then clamped to 0..maxScroll.
        listScroll = Math.max(0.0F, Math.min(maxScroll(current), listScroll - (float) vertical * (ROW_HEIGHT + ROW_SPACING)));
        return true;
    }

    boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        // Releases and other actions do nothing, but they are reported as consumed whenever a
        // field is focused.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return isKeyboardCaptured();
        }
        // Tab moves focus from the name field to the message field when a friend is selected, and
        // otherwise to the name field. It is consumed even when no field was focused.
        if (key == GLFW.GLFW_KEY_TAB) {
            boolean toMessage = nameField.isFocused() && selectedUuid != null;
            nameField.setFocused(!toMessage);
            messageField.setFocused(toMessage);
            return true;
        }
        TextField focused = nameField.isFocused() ? nameField : messageField.isFocused() ? messageField : null;
        if (focused == null) {
            return false;
        }
        // Enter submits the focused field: in the name field it adds a local friend rather than
        // sending a request, and in the message field it sends the message.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (focused == nameField) {
                addLocalFriend();
            } else {
                sendMessage();
            }
            return true;
        }
        // Other keys go to the focused field and are reported as consumed whatever the field does
        // with them.
        focused.handleKeyPressed(key, modifiers);
        return true;
    }

    boolean handleCharTyped(int codePoint, int modifiers) {
        // The name field gets the character first; the message field sees it only when the name
        // field returns false.
        return nameField.handleCharTyped(codePoint) || messageField.handleCharTyped(codePoint);
    }

    boolean isKeyboardCaptured() {
        return nameField.isFocused() || messageField.isFocused();
    }

    /**
     * Drops focus and resets polled. Selection, scroll position and field text are kept for the
     * next opening.
     */
    void onMenuClosed() {
        nameField.setFocused(false);
        messageField.setFocused(false);
        polled = false;
    }

    private void renderRow(Renderer2D renderer, FontObject font, Row row, RowBounds bounds, double mouseX, double mouseY) {
        // Only social rows can be selected. The comparison here is case-sensitive, while
        // renderConversation compares sender ids without regard to case.
        boolean selected = row.social != null && row.social.uuid() != null && row.social.uuid().equals(selectedUuid);
        WorkspaceSupport.renderButton(renderer, bounds.row, "", selected, bounds.row.contains(mouseX, mouseY));
        // The text stops 28 px short of the secondary slot, even on rows that draw no Accept
        // button.
        float textWidth = bounds.secondary.x() - bounds.row.x() - 28.0F;
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.row.x() + 16.0F, bounds.row.y() + 28.0F, 17.5F,
                WorkspaceSupport.fitText(renderer, FontRegistry.INTER_SEMIBOLD, row.name, 17.5F, textWidth), WorkspaceSupport.TEXT_PRIMARY, "l");
        renderer.text(font, bounds.row.x() + 16.0F, bounds.row.y() + 49.0F, 14.0F,
                WorkspaceSupport.fitText(renderer, font, describe(row), 14.0F, textWidth), WorkspaceSupport.TEXT_MUTED, "l");
        // Request rows show Accept and Decline; every other row shows only Remove, in the primary
        // slot.
        if (row.request != null) {
            WorkspaceSupport.renderButton(renderer, bounds.secondary, "Accept", true, bounds.secondary.contains(mouseX, mouseY));
        }
        WorkspaceSupport.renderButton(renderer, bounds.primary, row.request != null ? "Decline" : "Remove", false, bounds.primary.contains(mouseX, mouseY));
    }

    private void renderConversation(Renderer2D renderer, FontObject font, Layout current, double mouseX, double mouseY) {
        WorkspaceSupport.renderPane(renderer, current.chatPane, selectedName == null ? "Conversation" : "Conversation with " + selectedName);
        Rect messages = current.messages;
        if (selectedUuid == null) {
            renderer.text(font, messages.x(), messages.y() + 24.0F, WorkspaceSupport.BODY_SIZE, "Select a friend to chat and share coordinates.", WorkspaceSupport.TEXT_MUTED, "l");
        } else {
            List<FriendSocialModels.FriendMessage> history = socialClient.getMessagesWith(selectedUuid);
            // Number of whole lines that fit: a 200 px area gives 8 lines.
            int fitting = Math.max(0, (int) (messages.height() / MESSAGE_LINE_HEIGHT));
            float baseline = messages.bottom() - 8.0F;
            // Walks back from the newest message, drawing upward from the bottom, and stops after
            // the lines that fit; older messages are not drawn.
            for (int i = history.size() - 1; i >= 0 && history.size() - i <= fitting; i--) {
                FriendSocialModels.FriendMessage message = history.get(i);
                // A message counts as the user's own whenever its sender is anyone other than the
                // selected friend.
                boolean mine = !selectedUuid.equalsIgnoreCase(message.senderUuid());
                String body = message.isCoordinateMessage() ? "Coordinates: " + message.body() : message.body();
                String line = (mine ? "You: " : selectedName + ": ") + (body == null ? "" : body);
                renderer.text(font, messages.x(), baseline, WorkspaceSupport.BODY_SIZE, WorkspaceSupport.fitText(renderer, font, line, WorkspaceSupport.BODY_SIZE, messages.width()),
                        mine ? WorkspaceSupport.TEXT_SECONDARY : WorkspaceSupport.TEXT_PRIMARY, "l");
                baseline -= MESSAGE_LINE_HEIGHT;
            }
            WorkspaceSupport.renderTextField(renderer, font, messageField, current.messageField, null, current.messageField.contains(mouseX, mouseY));
            WorkspaceSupport.renderButton(renderer, current.sendButton, "Send", true, current.sendButton.contains(mouseX, mouseY));
            WorkspaceSupport.renderButton(renderer, current.shareButton, "Share Coordinates", false, current.shareButton.contains(mouseX, mouseY));
        }
        // The local status takes precedence. The client's last status shows only when
        // status.render returns false and that status is not blank, in the error colour when it is
        // flagged as an error.
        if (!status.render(renderer, font, current.chatPane.x() + 24.0F, current.statusY)
                && socialClient.getLastStatus() != null && !socialClient.getLastStatus().isBlank()) {
            renderer.text(font, current.chatPane.x() + 24.0F, current.statusY, 16.0F, socialClient.getLastStatus(),
                    socialClient.isLastStatusError() ? WorkspaceSupport.ERROR : WorkspaceSupport.TEXT_SECONDARY, "l");
        }
    }

    private void clickRow(Layout current, double mouseX, double mouseY) {
        // Acts on the first row under the cursor. rowBounds uses the current scroll, so the hit
        // test matches what was drawn.
        for (int i = 0; i < rows.size(); i++) {
            RowBounds bounds = rowBounds(current, i);
            if (!bounds.row.contains(mouseX, mouseY)) {
                continue;
            }
            Row row = rows.get(i);
            if (row.request != null) {
                // On request rows, secondary is Accept and primary is Decline; a click on the body
                // of a request row does nothing.
                boolean accept = bounds.secondary.contains(mouseX, mouseY);
                if (accept || bounds.primary.contains(mouseX, mouseY)) {
                    socialClient.respondToRequest(row.request.requesterUuid(), accept);
                    status.set(accept ? "Accepting " + row.name + "..." : "Declining " + row.name + "...", false);
                }
            } else if (bounds.primary.contains(mouseX, mouseY)) {
                removeFriend(row);
            } else if (row.social != null && row.social.uuid() != null) {
                selectedUuid = row.social.uuid();
                selectedName = row.name;
                socialClient.refreshMessages(selectedUuid);
            } else {
                status.set(row.name + " has no Anoma account linked for messages", false);
            }
            return;
        }
    }

    /**
     * Changes only the local manager. An IllegalArgumentException message becomes an error status,
     * and the field is cleared only on success.
     */
    private void addLocalFriend() {
        try {
            String added = friendsManager.addFriend(nameField.getText());
            nameField.setText("");
            status.set("Added " + added + " to friends", false);
        } catch (IllegalArgumentException ex) {
            status.set(ex.getMessage(), true);
        }
    }

    /**
     * Unlike Add, this only trims the name and checks that it is not empty; the outcome arrives
     * later through the social client's status.
     */
    private void sendRequest() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            status.set("Enter a player name", true);
            return;
        }
        socialClient.sendFriendRequest(name);
        nameField.setText("");
        status.set("Sending a friend request to " + name + "...", false);
    }

    /**
     * For linked rows, asks the social client to remove the friend and closes the conversation if
     * it was open; the local list is then tried by name in every case.
     */
    private void removeFriend(Row row) {
        if (row.social != null && row.social.uuid() != null) {
            socialClient.removeFriend(row.social.uuid());
            if (row.social.uuid().equals(selectedUuid)) {
                selectedUuid = null;
                selectedName = null;
            }
        }
        try {
            friendsManager.removeFriend(row.name);
            status.set("Removed " + row.name + " from friends", false);
        } catch (IllegalArgumentException ex) {
            // A local failure counts as an error only for local-only rows; for social rows, the
            // pending removal is shown instead.
            status.set(row.social != null ? "Removing " + row.name + "..." : ex.getMessage(), row.social == null);
        }
    }

    /**
     * Does nothing when the text is empty or no friend is selected; the field is cleared only
     * after the send is issued.
     */
    private void sendMessage() {
        String text = messageField.getText().trim();
        if (selectedUuid == null || text.isEmpty()) {
            return;
        }
        socialClient.sendTextMessage(selectedUuid, text);
        messageField.setText("");
    }

    /** Incoming requests first, then the social friends, then local names the social list does not hold. */
    private List<Row> collectRows() {
        // Requests with no name are shown as Unknown. Friends without a username are skipped
        // entirely, so they cannot be opened or removed here.
        FriendSocialModels.SnapshotResponse snapshot = socialClient.getSnapshot();
        List<Row> result = new ArrayList<>();
        List<String> socialNames = new ArrayList<>();
        if (snapshot.incomingRequests() != null) {
            for (FriendSocialModels.FriendRequestEntry request : snapshot.incomingRequests()) {
                result.add(new Row(request.requesterName() == null ? "Unknown" : request.requesterName(), null, request));
            }
        }
        if (snapshot.friends() != null) {
            for (FriendSocialModels.FriendEntry friend : snapshot.friends()) {
                if (friend.username() != null && !friend.username().isBlank()) {
                    result.add(new Row(friend.username(), friend, null));
                    socialNames.add(friend.username().toLowerCase(Locale.ROOT));
                }
            }
        }
        // Local names are matched against social usernames without regard to case, so a name held
        // in both lists appears once, as the social row.
        for (String name : friendsManager.getFriends()) {
            if (!socialNames.contains(name.toLowerCase(Locale.ROOT))) {
                result.add(new Row(name, null, null));
            }
        }
        return result;
    }

    private static String describe(Row row) {
        if (row.request != null) {
            return "Wants to be your friend";
        }
        if (row.social == null) {
            return "Local friend";
        }
        if (row.social.online()) {
            // A non-blank server fingerprint only adds "on a server"; the fingerprint itself is
            // never shown.
            return "Online" + (row.social.serverFingerprint() == null || row.social.serverFingerprint().isBlank() ? "" : " on a server");
        }
        return "Offline";
    }

    private float maxScroll(Layout current) {
        // Content height minus the visible height. Five rows give 5 × 72 − 8 + 4 = 356 px, so a
        // 300 px list scrolls at most 56 px; a list whose rows all fit gives 0.
        return Math.max(0.0F, rows.size() * (ROW_HEIGHT + ROW_SPACING) - ROW_SPACING + 4.0F - current.list.height());
    }

    private RowBounds rowBounds(Layout current, int index) {
        // Row i starts 2 px inside the list at y + i × 72 − listScroll. Primary ends 10 px before
        // the row's right edge and secondary ends 8 px left of primary, both centred vertically
        // (13 + 38 + 13 = 64).
        Rect row = new Rect(current.list.x() + 2.0F, current.list.y() + 2.0F - listScroll + index * (ROW_HEIGHT + ROW_SPACING), current.list.width() - 4.0F, ROW_HEIGHT);
        Rect primary = new Rect(row.right() - 92.0F, row.y() + 13.0F, 82.0F, 38.0F);
        Rect secondary = new Rect(primary.x() - 90.0F, row.y() + 13.0F, 82.0F, 38.0F);
        return new RowBounds(row, primary, secondary);
    }

    /**
     * Depends only on the outer frame. The list pane takes 42% of the width, and the chat pane is
     * laid out bottom-up from the Share button, with the message area taking whatever height
     * remains. The status line sits at messageField.y − 18, inside the 46 px gap above the field.
     */
    private static Layout buildLayout(Rect outer) {
        float contentTop = outer.y() + WorkspaceSupport.HEADER_HEIGHT + 18.0F;
        Rect listPane = new Rect(outer.x() + 18.0F, contentTop, outer.width() * 0.42F, outer.height() - WorkspaceSupport.HEADER_HEIGHT - 36.0F);
        Rect chatPane = new Rect(listPane.right() + 18.0F, contentTop, outer.right() - listPane.right() - 36.0F, listPane.height());
        Rect nameField = new Rect(listPane.x() + 18.0F, listPane.y() + 52.0F, listPane.width() - 36.0F, FIELD_HEIGHT);
        Rect addButton = new Rect(nameField.x(), nameField.bottom() + 12.0F, 110.0F, 44.0F);
        Rect requestButton = new Rect(addButton.right() + 10.0F, addButton.y(), 170.0F, 44.0F);
        Rect list = new Rect(listPane.x() + 12.0F, addButton.bottom() + 16.0F, listPane.width() - 24.0F, listPane.bottom() - addButton.bottom() - 28.0F);
        float contentX = chatPane.x() + 24.0F;
        float contentWidth = chatPane.width() - 48.0F;
        Rect shareButton = new Rect(contentX, chatPane.bottom() - 68.0F, 200.0F, 46.0F);
        Rect messageField = new Rect(contentX, shareButton.y() - 14.0F - FIELD_HEIGHT, contentWidth - 110.0F, FIELD_HEIGHT);
        Rect sendButton = new Rect(messageField.right() + 10.0F, messageField.y(), 100.0F, FIELD_HEIGHT);
        Rect messages = new Rect(contentX, chatPane.y() + 50.0F, contentWidth, messageField.y() - chatPane.y() - 96.0F);
        return new Layout(outer, listPane, chatPane, nameField, addButton, requestButton, list, messages, messageField, sendButton,
                shareButton, messageField.y() - 18.0F);
    }

    /**
     * The rectangles built by buildLayout, plus the baseline y of the status line.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(Rect outer, Rect listPane, Rect chatPane, Rect nameField, Rect addButton, Rect requestButton, Rect list,
                          Rect messages, Rect messageField, Rect sendButton, Rect shareButton, float statusY) {
    }

    /**
     * collectRows sets at most one of social and request; when both are null, the row is a
     * local-only friend.
     */
    @Environment(EnvType.CLIENT)
    private record Row(String name, FriendSocialModels.FriendEntry social, FriendSocialModels.FriendRequestEntry request) {
    }

    /**
     * Primary is the Remove or Decline slot and secondary the Accept slot; secondary is computed
     * for every row, even rows with no request.
     */
    @Environment(EnvType.CLIENT)
    private record RowBounds(Rect row, Rect primary, Rect secondary) {
    }
}
