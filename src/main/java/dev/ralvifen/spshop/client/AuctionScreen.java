/*
 * Runs the client screen of an auction house, mirroring the server view held in AuctionClient.view
 * and decoding its item JSON into stacks. User actions build an AuctionNetwork.Request through
 * request(), and send() marks the screen pending until update() sees a view token different from
 * the one recorded at send time, or until tick() gives up after five seconds. Actions that move
 * money or items take two clicks: prepare() validates the draft and arms confirm, then confirm()
 * rebuilds the request from the current draft and sends it. All widgets are recreated from the
 * fields on every rebuild, and layout() recomputes the geometry that the render methods share.
 */
package dev.ralvifen.spshop.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.client.CurrencyDisplay;
import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.auction.AuctionNetwork;
import dev.ralvifen.spshop.auction.AuctionRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class AuctionScreen extends Screen {
  /**
   * Geometry set by layout(): x, y, w and h bound the panel, content is the top of the content
   * area, right and rw are the side panel's left edge and width, iw is the width of the left area,
   * and cell, gx and gy size and place the inventory grid.
   */
  private int x;
  private int y;
  private int w;
  private int h;
  private int content;
  private int right;
  private int rw;
  private int iw;
  private int cell;
  private int gx;
  private int gy;

  /**
   * -1 means nothing is selected; update() re-derives selectedRow from selectedId each time a view
   * arrives.
   */
  private int selectedSlot = -1;
  private int selectedRow = -1;
  private int page;

  /**
   * ticks drives the auto refresh, pending blocks further requests until a response or timeout,
   * and requested holds the System.nanoTime() of the last send for the five-second timeout.
   */
  private int ticks;
  private boolean pending;
  private boolean confirm;
  private long requested;

  private String tab = "market";
  private String mode = "sale";
  private String search = "";
  private String category = "All";
  private String rarity = "All";
  private String sort = "Newest";
  private String message = "";
  /**
   * token is the view token captured at send time, and a response is recognised by the view token
   * no longer matching it; selectedStamp keeps a slot selected only while the server reports the
   * same stamp for that slot.
   */
  private String token = "";
  private String selectedStamp = "";
  private String selectedId = "";
  private String confirmAction = "";

  /**
   * Text of every edit box keyed by box id; boxes are recreated on each rebuild, so this map is
   * what keeps typed values, and amount() and number() read from it rather than from widgets.
   */
  private final Map<String, String> draft = new HashMap<>();
  private List<ItemStack> inventory = List.of();
  private List<ItemStack> items = List.of();

  /**
   * Seeds the draft so number() and amount() find parseable defaults before any box exists.
   */
  public AuctionScreen() {
    super(Component.literal("Auction House"));
    this.draft.put("quantity", "1");
    this.draft.put("priceGold", "0");
    this.draft.put("priceSilver", "0");
    this.draft.put("priceBronze", "0");
    this.draft.put("bidGold", "0");
    this.draft.put("bidSilver", "0");
    this.draft.put("bidBronze", "0");
    this.draft.put("hours", "24");
  }

  public int tooltipX() {
    return x + 70;
  }

  public int tooltipY() {
    return content + 8;
  }

  public java.util.List<ItemStack> displayedItems() {
    return items;
  }

  /**
   * ready() is false while a request is in flight; these public accessors expose screen state
   * without changing it.
   */
  public boolean ready() {
    return !pending;
  }

  public String currentTab() {
    return tab;
  }

  public String statusMessage() {
    return message;
  }

  private AuctionNetwork.View view() {
    return AuctionClient.view;
  }

  /**
   * Null or empty text gives ItemStack.EMPTY; otherwise the JSON is parsed with OPTIONAL_CODEC
   * against the current level's registries, and getOrThrow() throws on malformed data, which then
   * propagates out of init() or update().
   */
  private ItemStack decode(String text) {
    if (text == null || text.isEmpty()) {
      return ItemStack.EMPTY;
    }
    HolderLookup.Provider registries = this.minecraft.level.registryAccess();
    return ItemStack.OPTIONAL_CODEC
        .parse(
            registries.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(text))
        .getOrThrow();
  }

  /**
   * Both lists stay index-aligned with view().inventory and view().rows, which the render methods
   * rely on when they call items.get(i) next to rows.get(i).
   */
  private void decode() {
    this.inventory = view().inventory.stream().map(s -> decode(s.item())).toList();
    this.items = view().rows.stream().map(r -> decode(r.item)).toList();
  }

  @Override
  protected void init() {
    // Before the first server view arrives, only the close button is laid out.
    if (view() != null) {
      this.tab = view().tab;
      decode();
    }
    layout();
  }

  public void update() {
    if (view() == null) {
      return;
    }
    // Only a view whose token differs from the one recorded in send() counts as the response, so a
    // view carrying the old token leaves pending set; an empty server message keeps the current
    // status text.
    if (this.pending && !this.token.equals(view().token)) {
      this.pending = false;
      if (!view().message.isEmpty()) {
        this.message = view().message;
      }
      this.confirm = false;
      if (this.message.startsWith("Published")) {
        this.selectedSlot = -1;
        this.selectedStamp = "";
      }
      if (this.selectedRow >= view().rows.size()) {
        this.selectedRow = -1;
      }
    }
    // selectedRow is recomputed by listing id, so the selection follows a listing that moved to
    // another index and drops to -1 when it is gone.
    this.page = view().page;
    this.selectedRow = -1;
    for (int i = 0; i < view().rows.size(); i++) {
      if (view().rows.get(i).id.equals(this.selectedId)) {
        this.selectedRow = i;
      }
    }
    decode();
    // The slot selection is dropped when the slot index no longer exists or its stamp changed, so
    // an action cannot target a different stack that now sits in the same slot.
    if (this.selectedSlot >= 0
        && (this.selectedSlot >= view().inventory.size()
            || !view().inventory.get(this.selectedSlot).stamp().equals(this.selectedStamp))) {
      this.selectedSlot = -1;
      this.selectedStamp = "";
      this.confirm = false;
    }
    rebuildWidgets();
  }

  /**
   * Copies the current tab, page and filters; callers add the action-specific fields afterwards.
   */
  private AuctionNetwork.Request request(String action) {
    AuctionNetwork.Request q = new AuctionNetwork.Request();
    q.action = action;
    q.tab = this.tab;
    q.page = this.page;
    q.search = this.search;
    q.category = this.category;
    q.rarity = this.rarity;
    q.sort = this.sort;
    return q;
  }

  /**
   * Ignored while a request is pending or before any view exists; the rebuild is needed because
   * button() derives each widget's active flag from pending.
   */
  private void send(AuctionNetwork.Request q) {
    if (this.pending || view() == null) {
      return;
    }
    this.pending = true;
    this.token = view().token;
    this.requested = System.nanoTime();
    AuctionClient.send(q);
    rebuildWidgets();
  }

  private void refresh() {
    send(request("refresh"));
  }

  /**
   * Sell and Start auction share the id "post" and differ only by kind. Entering it resets both
   * coin sets to 0, quantity to 1 and hours to the first offered duration, so view().durations
   * must be non-empty here.
   */
  private void chooseTab(String id, String kind) {
    if (this.pending) {
      return;
    }
    this.tab = id;
    this.mode = kind;
    if (id.equals("post")) {
      for (String prefix : List.of("price", "bid")) {
        for (String coin : List.of("Gold", "Silver", "Bronze")) {
          this.draft.put(prefix + coin, "0");
        }
      }
      this.draft.put("quantity", "1");
      this.draft.put("hours", Integer.toString(view().durations.getFirst()));
    }
    this.page = 0;
    this.selectedRow = -1;
    this.selectedId = "";
    this.selectedSlot = -1;
    this.selectedStamp = "";
    this.confirm = false;
    this.message = "";
    refresh();
  }

  /**
   * Draws three nested fills: a 1 px outer border, a dark band, then the fill colour inset by 3 px
   * on each side.
   */
  private void frame(
      GuiGraphicsExtractor g, int xx, int yy, int ww, int hh, int fill) {
    g.fill(xx, yy, xx + ww, yy + hh, 0xff957642);
    g.fill(xx + 1, yy + 1, xx + ww - 1, yy + hh - 1, 0xff100e0b);
    g.fill(xx + 3, yy + 3, xx + ww - 3, yy + hh - 3, fill);
  }

  // Labels starting with "@" are drawn without text (the caller renders the contents).
  private Button button(
      String label, int xx, int yy, int ww, int hh, boolean chosen, Runnable run) {
    boolean hidden = label.startsWith("@");
    Button b =
        addRenderableWidget(
            new Button(xx, yy, ww, hh, Component.literal(hidden ? label.substring(1) : label), v -> run.run(), s -> s.get()) {
              @Override
              protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
                AuctionScreen.this.frame(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                    chosen ? 0xff514121 : 0xff28231b);
                if (!hidden) {
                  g.centeredText(
                      AuctionScreen.this.font,
                      AuctionScreen.this.font.plainSubstrByWidth(this.getMessage().getString(), this.getWidth() - 6),
                      this.getX() + this.getWidth() / 2,
                      this.getY() + (this.getHeight() - 8) / 2,
                      this.active ? 0xffead4a1 : 0xff817866);
                }
              }
            });
    // Every button is disabled while pending; callers may narrow this further by assigning active
    // on the returned button.
    b.active = !this.pending;
    return b;
  }

  /**
   * The box's label doubles as its id, which rebuildWidgets() uses to restore focus. Any edit
   * writes back to the draft and disarms confirm, so a changed value has to be reviewed again.
   */
  private void box(String id, int xx, int yy, int ww, int max) {
    EditBox b =
        addRenderableWidget(new EditBox(this.font, xx, yy, ww, 19, Component.literal(id)));
    b.setMaxLength(max);
    b.setValue(this.draft.getOrDefault(id, ""));
    b.setResponder(
        s -> {
          this.draft.put(id, s);
          this.confirm = false;
        });
    b.active = !this.pending;
  }

  /**
   * Splits the side panel into three equal boxes with 2 px gaps; gold accepts up to 9 characters,
   * silver and bronze 2.
   */
  private void coins(String prefix, int yy) {
    int cw = (rw - 24) / 3;
    box(prefix + "Gold", right + 8, yy, cw, 9);
    box(prefix + "Silver", right + 10 + cw, yy, cw, 2);
    box(prefix + "Bronze", right + 12 + 2 * cw, yy, cw, 2);
  }

  /**
   * Combines the coin boxes at 100 bronze per silver and 10000 per gold, for example 3 / 5 / 7
   * gives 3 * 10000 + 507 = 30507. Each part is range-checked by number(), and a total above
   * ShopConfig.MAX_COINS is rejected.
   */
  private long amount(String prefix) {
    long gold = number(prefix + "Gold", 0, 100_000_000);
    long silver = number(prefix + "Silver", 0, 99);
    long bronze = number(prefix + "Bronze", 0, 99);
    long result =
        Math.addExact(Math.multiplyExact(gold, 10000), silver * 100L + bronze);
    if (result > ShopConfig.MAX_COINS) {
      throw new IllegalArgumentException("Price is too high");
    }
    return result;
  }

  /**
   * One to nine digits only, so signs, spaces and values too large for parseInt are rejected up
   * front. Every failure, including an out-of-range value, is rethrown as "Invalid <id>"; for
   * example quantity "0" with min 1 gives "Invalid quantity".
   */
  private int number(String id, int min, int max) {
    try {
      String s = this.draft.getOrDefault(id, "");
      if (!s.matches("[0-9]{1,9}")) {
        throw new IllegalArgumentException();
      }
      int n = Integer.parseInt(s);
      if (n < min || n > max) {
        throw new IllegalArgumentException();
      }
      return n;
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid " + id);
    }
  }

  /**
   * For "post", postRequest() runs only to validate and its result is discarded; every other
   * action needs a selected listing. On success the action is armed for confirm(), and any failure
   * becomes the status message.
   */
  private void prepare(String action) {
    try {
      if (action.equals("post")) {
        postRequest();
      } else if (this.selectedRow < 0) {
        throw new IllegalArgumentException("Select a listing first");
      }
      if (action.equals("bid")
          && amount("bid") < view().rows.get(this.selectedRow).minimumBid) {
        throw new IllegalArgumentException("Bid is below the minimum");
      }
      this.confirm = true;
      this.confirmAction = action;
      this.message = "Review the selected item and total price, then Confirm.";
      rebuildWidgets();
    } catch (Exception e) {
      this.message = e.getMessage();
      rebuildWidgets();
    }
  }

  /**
   * Quantity is bounded by the selected slot's count, an opening bid is read only in bid mode, and
   * hours must lie in 1..720 before AuctionRules.prices checks the price pair.
   */
  private AuctionNetwork.Request postRequest() {
    if (this.selectedSlot < 0) {
      throw new IllegalArgumentException("Select an item from your inventory");
    }
    AuctionNetwork.Request q = request("post");
    q.slot = this.selectedSlot;
    q.stamp = this.selectedStamp;
    q.quantity = number("quantity", 1, view().inventory.get(this.selectedSlot).count());
    q.mode = this.mode;
    q.buyout = amount("price");
    q.opening = this.mode.equals("bid") ? amount("bid") : 0;
    q.hours = number("hours", 1, 720);
    // Anything this throws reaches the status line through prepare or confirm.
    AuctionRules.prices(q.mode, q.opening, q.buyout);
    return q;
  }

  /**
   * The request is rebuilt from the current draft rather than reused from prepare(), so values are
   * validated again at the moment of sending; non-post actions carry the selected listing's id,
   * and bids also carry the amount.
   */
  private void confirm() {
    try {
      AuctionNetwork.Request q =
          confirmAction.equals("post") ? postRequest() : request(confirmAction);
      if (!confirmAction.equals("post")) {
        q.id = view().rows.get(this.selectedRow).id;
        if (confirmAction.equals("bid")) {
          q.amount = amount("bid");
        }
      }
      send(q);
    } catch (Exception e) {
      this.message = e.getMessage();
      this.confirm = false;
      rebuildWidgets();
    }
  }

  // Maps an inventory slot to its grid position: hotbar slots go to the fourth row.
  private int visual(int slot) {
    // For example, slot 0 maps to 27 (row 3, column 0), slot 9 maps to 0, and slot 40 stays 40
    // (row 4, column 4).
    return slot < 9 ? 27 + slot : slot < 36 ? slot - 9 : slot;
  }

  /**
   * Called from init() and from rebuildWidgets() after clearWidgets(), so the geometry fields are
   * fresh before any widget is placed; content starts 88 px below the top, under the title, tab
   * and filter rows.
   */
  private void layout() {
    this.x = 8;
    this.y = 8;
    this.w = this.width - 16;
    this.h = this.height - 16;
    this.content = this.y + 88;
    // The side panel takes 35 % of the width, capped at 205. Cells must fit 9 columns across and 6
    // rows down, clamped to 17..28 px. For example, a 800 x 466 window gives w = 784, rw = 205,
    // right = 579, iw = 555 and cell = min(28, 60, 43) = 28.
    this.rw = Math.min(205, this.w * 35 / 100);
    this.right = this.x + this.w - this.rw - 8;
    this.iw = this.right - this.x - 16;
    this.cell = Math.min(28, Math.min((this.iw - 12) / 9, (this.h - 190) / 6));
    this.cell = Math.max(17, this.cell);
    // Centres the 9-column grid horizontally within the left area.
    this.gx = this.x + 8 + (this.iw - 9 * this.cell) / 2;
    this.gy = this.content + 15;

    // Added before the view check so the screen can always be closed.
    button("X", this.x + this.w - 25, this.y + 5, 20, 20, false, this::onClose);
    if (view() == null) {
      return;
    }
    // Six equal-width tabs. The first four are highlighted by tab id alone, and the two "post"
    // tabs also need the matching mode, so only one of Sell and Start auction lights up at a time.
    int tw = (this.w - 16) / 6;
    String[] labels = {"Market", "My bids", "My listings", "Claim", "Sell", "Start auction"};
    String[] ids = {"market", "bids", "mine", "claim", "post", "post"};
    for (int i = 0; i < 6; i++) {
      int k = i;
      button(
          labels[i],
          this.x + 8 + i * tw,
          this.y + 32,
          tw - 3,
          22,
          this.tab.equals(ids[i]) && (i < 4 || this.mode.equals(i == 4 ? "sale" : "bid")),
          () -> chooseTab(ids[k], k == 5 ? "bid" : "sale"));
    }
    if (this.tab.equals("post")) {
      postControls();
    } else {
      marketControls();
    }
    button("Refresh", this.x + 8, this.y + this.h - 28, 72, 20, false, this::refresh);
    // Paging changes page before refreshing, and update() later overwrites it with view().page.
    // Previous is disabled on page 0 and Next on the last page, and both are disabled on the post
    // tab.
    button("<", this.x + 85, this.y + this.h - 28, 22, 20, false,
            () -> {
              this.page--;
              refresh();
            })
        .active = !this.pending && this.page > 0 && !this.tab.equals("post");
    button(">", this.x + 137, this.y + this.h - 28, 22, 20, false,
            () -> {
              this.page++;
              refresh();
            })
        .active = !this.pending && this.page + 1 < view().pages && !this.tab.equals("post");
  }

  private void postControls() {
    // One button is created per decoded slot, with no text because renderPost() draws the icon
    // over it. Slots whose entry reports a problem are disabled, and picking a slot presets the
    // quantity to the whole stack.
    for (int i = 0; i < this.inventory.size(); i++) {
      int slot = i;
      AuctionNetwork.Slot entry = view().inventory.get(i);
      button(
          "@slot:" + i,
          this.gx + visual(i) % 9 * this.cell,
          this.gy + visual(i) / 9 * this.cell,
          this.cell - 1,
          this.cell - 1,
          this.selectedSlot == i,
          () -> {
            this.selectedSlot = slot;
            this.selectedStamp = entry.stamp();
            this.draft.put("quantity", Integer.toString(entry.count()));
            this.confirm = false;
            this.message = "";
            rebuildWidgets();
          })
          .active = !this.pending && entry.problem().isEmpty();
    }
    // These offsets match the label positions in renderPost(): each block is 41 or 42 px tall,
    // with its box 11 px below its label.
    int yy = this.content + 14;
    box("quantity", this.right + 8, yy + 11, this.rw - 16, 2);
    yy += 41;
    if (this.mode.equals("bid")) {
      coins("bid", yy + 11);
      yy += 42;
    }
    coins("price", yy + 11);
    yy += 42;
    int durationY = yy;
    button(
        this.draft.get("hours") + " hours",
        this.right + 8,
        durationY + 11,
        this.rw - 16,
        21,
        false,
            () -> {
          // If the current hours value is not in the list, indexOf returns -1 and (-1 + 1) % size
          // selects the first duration; otherwise the button advances to the next one and wraps,
          // for example 24 to 48 to 12 with durations [12, 24, 48].
          var values = view().durations;
          int n =
              values.indexOf(Integer.parseInt(this.draft.get("hours")));
          this.draft.put("hours", Integer.toString(values.get((n + 1) % values.size())));
          this.confirm = false;
          rebuildWidgets();
        });
    // The first click runs prepare(), and the second, while confirm is armed, runs confirm();
    // publishing needs a selected slot and an unlocked view.
    button(
        confirm ? "Confirm publication" : "Publish",
        this.right + 8,
        this.y + this.h - 56,
        this.rw - 16,
        22,
        true,
        () -> {
          if (this.confirm) {
            confirm();
          } else {
            prepare("post");
          }
        })
        .active = !this.pending && this.selectedSlot >= 0 && !view().locked;
    // Shown only while a publication is armed, and clears it without sending.
    if (this.confirm) {
      button("Back", this.x + this.iw - 61, this.y + this.h - 28, 60, 20, false,
              () -> {
            this.confirm = false;
            this.message = "";
            rebuildWidgets();
          });
    }
  }

  /**
   * Each filter button cycles a fixed option list and returns to page 0 (sort keeps the page); an
   * unknown current value maps through indexOf -1 to the first option.
   */
  private void marketControls() {
    int fw = (this.w - 32) / 4;
    button(
        "Category: " + this.category,
        this.x + 8,
        this.y + 60,
        fw - 3,
        20,
        false,
            () -> {
          var opts = java.util.List.of("All", "Weapons", "Armor", "Equipment", "Materials");
          this.category = opts.get((opts.indexOf(this.category) + 1) % opts.size());
          this.page = 0;
          refresh();
        });
    button(
        "Rarity: " + this.rarity,
        this.x + 8 + fw,
        this.y + 60,
        fw - 3,
        20,
        false,
            () -> {
          var opts =
              java.util.List.of("All", "PLAIN", "NORMAL", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY");
          this.rarity = opts.get((opts.indexOf(this.rarity) + 1) % opts.size());
          this.page = 0;
          refresh();
        });
    button(
        "Sort: " + this.sort,
        this.x + 8 + 2 * fw,
        this.y + 60,
        fw - 3,
        20,
        false,
            () -> {
          var opts = java.util.List.of("Newest", "Price", "Ending");
          this.sort = opts.get((opts.indexOf(this.sort) + 1) % opts.size());
          refresh();
        });
    EditBox searchBox =
            addRenderableWidget(
                new EditBox(this.font, this.x + 8 + 3 * fw, this.y + 60, fw - 26, 20, Component.literal("Search")));
    searchBox.setHint(Component.literal("Search items..."));
    searchBox.setMaxLength(64);
    searchBox.setValue(this.search);
    // The search text goes straight into search rather than the draft, and is sent only with the
    // next refresh, such as the Go button.
    searchBox.setResponder(s -> this.search = s);
    button(
        "Go",
        this.x + 8 + 4 * fw - 24,
        this.y + 60,
        28,
        20,
        false,
            () -> {
          this.page = 0;
          refresh();
        });
    // Eight rows fit the list area, with a 20 px minimum; for example h = 450 gives (450 - 132) /
    // 8 = 39.
    int rowH = Math.max(20, (this.h - 132) / 8);
    for (int i = 0; i < view().rows.size(); i++) {
      int index = i;
      // Each listing is an unlabeled button under the row that renderMarket() draws. Selecting it
      // stores the id for update() and presets the bid boxes to the listing's minimum bid split
      // into coins.
      button(
          "@listing:" + i,
          this.x + 8,
          this.content + i * rowH,
          this.iw,
          rowH - 2,
          this.selectedRow == i,
          () -> {
            this.selectedRow = index;
            this.selectedId = view().rows.get(index).id;
            this.confirm = false;
            this.message = "";
            var row = view().rows.get(index);
            var a = Currency.split(row.minimumBid);
            this.draft.put("bidGold", Long.toString(a.gold()));
            this.draft.put("bidSilver", Integer.toString(a.silver()));
            this.draft.put("bidBronze", Integer.toString(a.bronze()));
            rebuildWidgets();
          });
    }
    // The claim tab offers Collect, the player's own listing offers Cancel while its status is
    // "For sale" or "Bidding", and any other listing offers bid or buyout only while its status is
    // open and its end time is after the view's now.
    if (this.selectedRow >= 0 && this.selectedRow < view().rows.size()) {
      var row = view().rows.get(this.selectedRow);
      if (this.tab.equals("claim")) {
        button(
                confirm ? "Confirm claim" : "Collect",
                this.right + 8,
                this.y + this.h - 56,
                this.rw - 16,
                22,
                true,
                () -> {
                  if (confirm) {
                    confirm();
                  } else {
                    prepare("claim");
                  }
                })
            .active = !this.pending && !view().locked;
      } else if (row.mine) {
        button(
                confirm ? "Confirm cancellation" : "Cancel listing",
                this.right + 8,
                this.y + this.h - 56,
                this.rw - 16,
                22,
                false,
                () -> {
                  if (confirm) {
                    confirm();
                  } else {
                    prepare("cancel");
                  }
                })
            .active =
            !this.pending
                && !view().locked
                && java.util.List.of("For sale", "Bidding").contains(row.status);
      } else {
        boolean active =
            java.util.List.of("For sale", "Bidding", "Leading", "Outbid").contains(row.status)
                && row.ends > view().now;
        if (row.mode.equals("bid")) {
          coins("bid", this.content + 117);
          // Each button shows its confirm label only when its own action is armed, so arming a
          // buyout and then clicking Place bid prepares a bid instead of sending the buyout.
          button(
                  confirm && confirmAction.equals("bid") ? "Confirm bid" : "Place bid",
                  this.right + 8,
                  this.y + this.h - 83,
                  this.rw - 16,
                  22,
                  true,
                  () -> {
                    if (confirm && confirmAction.equals("bid")) {
                      confirm();
                    } else {
                      prepare("bid");
                    }
                  })
              .active = !this.pending && !view().locked && active;
        }
        if (row.buyout > 0) {
          button(
                  confirm && confirmAction.equals("buy") ? "Confirm Buyout" : "Buyout",
                  this.right + 8,
                  this.y + this.h - 56,
                  this.rw - 16,
                  22,
                  true,
                  () -> {
                    if (confirm && confirmAction.equals("buy")) {
                      confirm();
                    } else {
                      prepare("buy");
                    }
                  })
              .active = !this.pending && !view().locked && active;
        }
      }
    }
  }

  @Override
  public void rebuildWidgets() {
    // All widgets are discarded and recreated, so each one's state comes from the fields, never
    // from a previous widget. Only focus is carried over, to the new box with the same label, so
    // a refresh doesn't cut off typing.
    String focus =
        children().stream()
            .filter(c -> c instanceof EditBox b && b.isFocused())
            .map(c -> ((EditBox) c).getMessage().getString())
            .findFirst()
            .orElse("");
    // Focus is matched by the box's message text, which box() sets to the draft id and the search
    // box to "Search".
    clearWidgets();
    layout();
    children().stream()
        .filter(c -> c instanceof EditBox b && b.getMessage().getString().equals(focus))
        .findFirst()
        .ifPresent(this::setFocused);
  }

  /**
   * While pending, five seconds without a response releases the screen. Otherwise, when idle, not
   * confirming and not on the post tab, the screen refreshes every 100 ticks, which is five
   * seconds at the usual 20 ticks per second.
   */
  @Override
  public void tick() {
    this.ticks++;
    if (this.pending && System.nanoTime() - this.requested > 5_000_000_000L) {
      this.pending = false;
      this.confirm = false;
      this.message = "No response. Refresh before retrying.";
      rebuildWidgets();
    } else if (!this.pending && !this.confirm && this.ticks % 100 == 0 && !this.tab.equals("post")) {
      refresh();
    }
  }

  private int lines(
      GuiGraphicsExtractor g, String text, int xx, int yy, int ww, int color) {
    for (FormattedCharSequence line : this.font.split(Component.literal(text), ww)) {
      g.text(font, line, xx, yy, color);
      yy += 10;
    }
    return yy;
  }

  /**
   * Times are in milliseconds, and a past end clamps to 0 ("0m 0s"). For example, 90061 s gives
   * "1d 1h", 3725 s gives "1h 2m" and 75 s gives "1m 15s".
   */
  private static String time(long ends, long now) {
    long seconds = Math.max(0, (ends - now) / 1000);
    return seconds >= 86_400
        ? seconds / 86_400 + "d " + (seconds % 86_400) / 3600 + "h"
        : seconds >= 3600
            ? seconds / 3600 + "h " + (seconds % 3600) / 60 + "m"
            : seconds / 60 + "m " + seconds % 60 + "s";
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
    g.fill(0, 0, this.width, this.height, 0x66000000);
    frame(g, this.x, this.y, this.w, this.h, 0xff201b13);
    g.centeredText(this.font, "AUCTION HOUSE", this.x + this.w / 2, this.y + 11, 0xffe7c275);
    frame(g, this.right, this.content, this.rw, this.h - 126, 0xff19170f);

    // Widgets are drawn after the frames and before the item content, so icons and text from
    // renderPost() and renderMarket() appear on top of the unlabeled slot and row buttons.
    super.extractRenderState(g, mx, my, dt);
    if (view() == null) {
      return;
    }
    if (this.tab.equals("post")) {
      renderPost(g, mx, my);
    } else {
      renderMarket(g, mx, my);
    }

    // A locked view replaces the status text, and the line is clipped by a scissor; it turns red
    // when locked or when the message starts with "Action rejected".
    String note = view().locked ? "Auction locked: staff transaction review required." : this.message;
    g.enableScissor(this.x + 8, this.y + this.h - 42, this.x + this.w - 8, this.y + this.h - 30);
    g.text(
        this.font,
        this.font.plainSubstrByWidth(note, this.w - 16),
        this.x + 8,
        this.y + this.h - 40,
        view().locked || note.startsWith("Action rejected") ? 0xffed8a78 : 0xffc6b38c);
    g.disableScissor();
    if (!this.tab.equals("post")) {
      g.centeredText(
          this.font, (this.page + 1) + "/" + view().pages, this.x + 122, this.y + this.h - 22, 0xffccb68b);
    }
    CurrencyDisplay.draw(g, this.right + 8, this.y + this.h - 26, this.rw - 16, mx, my);
  }

  /**
   * The hotbar row (visual row 3) is tinted, slots with a problem are dimmed, and hovering one
   * shows the problem text instead of the item tooltip.
   */
  private void renderPost(GuiGraphicsExtractor g, int mx, int my) {
    g.text(this.font, "YOUR INVENTORY / HOTBAR / BACKPACK", this.x + 10, this.content + 2, 0xffdfc28a);
    for (int i = 0; i < this.inventory.size(); i++) {
      ItemStack item = this.inventory.get(i);
      int xx = this.gx + visual(i) % 9 * this.cell;
      int yy = this.gy + visual(i) / 9 * this.cell;
      if (visual(i) / 9 == 3) {
        g.fill(xx + 3, yy + 3, xx + this.cell - 4, yy + this.cell - 4, 0x553b6280);
      }
      if (!item.isEmpty()) {
        g.item(item, xx + (this.cell - 16) / 2, yy + (this.cell - 16) / 2);
        g.itemDecorations(
            this.font, item, xx + (this.cell - 16) / 2, yy + (this.cell - 16) / 2);
        if (!view().inventory.get(i).problem().isEmpty()) {
          g.fill(xx + 2, yy + 2, xx + this.cell - 3, yy + this.cell - 3, 0xaa111111);
        }
        if (mx >= xx && mx < xx + this.cell && my >= yy && my < yy + this.cell) {
          if (view().inventory.get(i).problem().isEmpty()) {
            g.setTooltipForNextFrame(this.font, item, mx, my);
          } else {
            g.setTooltipForNextFrame(
                this.font, Component.literal(view().inventory.get(i).problem()), mx, my);
          }
        }
      }
    }
    // The selected-item block sits below the six grid rows, and its help text is drawn only when
    // at least 30 px remain above the status area.
    int yy = this.gy + 6 * this.cell + 8;
    g.text(this.font, "SELECTED ITEM", this.x + 12, yy, 0xffe2be77);
    if (this.selectedSlot >= 0 && this.selectedSlot < this.inventory.size()) {
      ItemStack item = this.inventory.get(this.selectedSlot);
      g.item(item, this.x + 14, yy + 14);
      g.enableScissor(this.x + 10, yy + 10, this.right - 8, this.y + this.h - 44);
      int nameEnd =
          styledLines(g, ShopItems.name(item), this.x + 37, yy + 15, this.iw - 40);
      if (nameEnd + 30 <= this.y + this.h - 44) {
        lines(
            g,
            "Total price for the entire selected quantity. Hover the inventory icon for item details.",
            this.x + 14,
            nameEnd + 12,
            this.iw - 22,
            0xffb9ad94);
      }
      g.disableScissor();
      if (mx >= this.x + 12 && mx < this.right - 8 && my >= yy + 12 && my < yy + 33) {
        g.setTooltipForNextFrame(this.font, item, mx, my);
      }
    }

    int py = this.content + 14;
    g.text(this.font, "Quantity", this.right + 8, py, 0xffd6c094);
    py += 41;
    if (this.mode.equals("bid")) {
      g.text(this.font, "Starting bid: G / S / B", this.right + 8, py, 0xffd6c094);
      py += 42;
    }
    g.text(
        this.font,
        this.mode.equals("bid") ? "Buyout (0 = none): G / S / B" : "Total price: G / S / B",
        this.right + 8,
        py,
        0xffd6c094);
    py += 42;
    g.text(this.font, "Duration", this.right + 8, py, 0xffd6c094);
    // Basis points are divided by 100 to give a percent, so 250 shows as 2.5%; shorter panels use
    // the shorter wording.
    int feeY = py + 39;
    g.enableScissor(this.right + 6, feeY, this.right + this.rw - 6, this.y + this.h - 62);
    lines(
        g,
        this.h < 380
            ? "Fee on sale: " + view().feeBasisPoints / 100.0 + "%"
            : "Sale fee: " + view().feeBasisPoints / 100.0 + "% (only on success)",
        this.right + 8,
        feeY,
        this.rw - 16,
        0xffbda982);
    // amount() throws while the draft is invalid, and the net-proceeds line is then simply left
    // out until the input parses.
    try {
      long price = this.mode.equals("sale") ? amount("price") : amount("bid");
      lines(
          g,
          (this.mode.equals("sale") ? "Seller receives: " : "Net at starting bid: ")
              + Currency.format(AuctionRules.proceeds(price, view().feeBasisPoints)),
          this.right + 8,
          feeY + 23,
          this.rw - 16,
          0xffd9bd7c);
    } catch (Exception ignored) {
    }
    g.disableScissor();
  }

  /**
   * Rows use the same rowH as the listing buttons in marketControls(), so text lines up with its
   * click area.
   */
  private void renderMarket(GuiGraphicsExtractor g, int mx, int my) {
    int rowH = Math.max(20, (this.h - 132) / 8);
    if (view().rows.isEmpty()) {
      lines(g, "No listings here yet.", this.x + 20, this.content + 18, this.iw - 24, 0xffc6b38c);
    }
    for (int i = 0; i < view().rows.size(); i++) {
      AuctionNetwork.Row r = view().rows.get(i);
      int yy = this.content + i * rowH;
      ItemStack item = this.items.get(i);
      if (!item.isEmpty()) {
        g.item(item, this.x + 14, yy + 4);
      }
      int nameWidth = Math.max(30, this.iw - 115);
      Component name = item.isEmpty() ? Component.literal(r.name) : ShopItems.name(item);
      if (r.count > 0) {
        name = name.copy().append(Component.literal(" x" + r.count).withStyle(ChatFormatting.GRAY));
      }
      List<FormattedCharSequence> wrapped = this.font.split(name, nameWidth);
      // Names wrap to two lines only when rows are at least 30 px tall; the seller, status and
      // time line appears only for rows of at least 27 px whose name took a single line.
      int nameLines = Math.min(rowH >= 30 ? 2 : 1, wrapped.size());
      for (int n = 0; n < nameLines; n++) {
        g.text(this.font, wrapped.get(n), this.x + 36, yy + 4 + n * 10, 0xffe3c991);
      }
      if (rowH >= 27 && nameLines == 1) {
        g.text(
            this.font,
            this.font.plainSubstrByWidth(
                this.tab.equals("claim")
                    ? r.status
                    : r.seller + " · " + r.status + " · " + time(r.ends, view().now),
                this.iw - 40),
            this.x + 36,
            yy + 15,
            0xffa99b82);
      }
      // Money owed takes priority; otherwise the claim tab shows "Collect" and other tabs show the
      // compact price.
      String cost =
          r.money > 0
              ? Currency.format(r.money)
              : this.tab.equals("claim") ? "Collect" : shortPrice(r.price);
      g.text(this.font, this.font.plainSubstrByWidth(cost, 85), this.x + this.iw - 80, yy + 4, 0xffe2bd66);
      if (!item.isEmpty()
          && mx >= this.x + 9 && mx < this.x + this.iw && my >= yy && my < yy + rowH) {
        g.setTooltipForNextFrame(this.font, item, mx, my);
      }
    }
    if (this.selectedRow >= 0 && this.selectedRow < view().rows.size()) {
      AuctionNetwork.Row r = view().rows.get(this.selectedRow);
      ItemStack item = this.items.get(this.selectedRow);
      if (!item.isEmpty()) {
        g.item(item, this.right + 10, this.content + 12);
        if (mx >= this.right + 8
            && mx < this.right + this.rw - 8
            && my >= this.content + 10
            && my < this.content + 90) {
          g.setTooltipForNextFrame(this.font, item, mx, my);
        }
      }
      // Details start 10 px below however many lines the name wrapped to, and are clipped above
      // the bid boxes that marketControls() places at content + 117.
      int yy =
          styledLines(
                  g,
                  item.isEmpty() ? Component.literal(r.name) : ShopItems.name(item),
                  this.right + 32,
                  this.content + 15,
                  this.rw - 42)
              + 10;
      g.enableScissor(this.right + 6, yy, this.right + this.rw - 6, this.content + 108);
      yy = lines(g, "Status: " + r.status, this.right + 8, yy, this.rw - 16, 0xffc4b292);
      if (!this.tab.equals("claim")) {
        yy =
            lines(
                g,
                "Current: " + Currency.format(r.price),
                this.right + 8,
                yy + 4,
                this.rw - 16,
                0xffe1bf79);
        lines(
            g,
            "Buyout: " + (r.buyout > 0 ? Currency.format(r.buyout) : "None"),
            this.right + 8,
            yy + 4,
            this.rw - 16,
            0xffccb68e);
      }
      g.disableScissor();
      // Labels the bid boxes, which exist only for bid-mode listings that are not the player's
      // own, outside the claim tab.
      if (r.mode.equals("bid") && !r.mine && !this.tab.equals("claim")) {
        g.text(this.font, "Your bid: G / S / B", this.right + 8, this.content + 106, 0xffd1b989);
        g.enableScissor(this.right + 6, this.content + 142, this.right + this.rw - 6, this.y + this.h - 91);
        lines(
            g,
            "Minimum: " + Currency.format(r.minimumBid),
            this.right + 8,
            this.content + 144,
            this.rw - 16,
            0xffc6b38c);
        g.disableScissor();
      }
    } else {
      lines(
          g,
          "Select a listing to see details, bid or buy.",
          this.right + 10,
          this.content + 14,
          this.rw - 20,
          0xffc6b38c);
    }
  }

  /**
   * Like lines(), but keeps the component's own styling and uses a fixed colour.
   */
  private int styledLines(
      GuiGraphicsExtractor g, Component text, int xx, int yy, int ww) {
    for (FormattedCharSequence line : this.font.split(text, ww)) {
      g.text(this.font, line, xx, yy, 0xffebcf90);
      yy += 10;
    }
    return yy;
  }

  /**
   * Shows only the two largest units, so 3 gold, 5 silver and 7 bronze shows as "3g 5s", and 5
   * silver and 7 bronze shows as "5s 7b".
   */
  private String shortPrice(long n) {
    Currency.Amount a = Currency.split(n);
    return a.gold() > 0
        ? a.gold() + "g " + a.silver() + "s"
        : a.silver() > 0 ? a.silver() + "s " + a.bronze() + "b" : a.bronze() + "b";
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void onClose() {
    if (this.pending) {
      return;
    }
    AuctionClient.send(request("close"));
    super.onClose();
  }
}
