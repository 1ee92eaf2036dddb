package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookMultiblock;
import com.evtator.bookkit.client.BookReadState;
import com.evtator.bookkit.client.MultiblockGhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.lwjgl.glfw.GLFW;

/** Renders a data-defined book: contents, entries, paginated pages, and in-book navigation. */
public class BookViewerScreen extends Screen {

	private static final int MODE_CONTENTS = 0;
	private static final int MODE_ENTRIES = 1;
	private static final int MODE_READ = 2;
	private static final int MODE_SEARCH = 3;
	private static final int MAX_SEARCH_HITS = 200;
	private static final int MODE_BOOKMARKS = 4;

	private static final int ROW_H = 13;
	private static final int K_TEXT = 0, K_HEADING = 1, K_ITEM = 2, K_RECIPE = 3, K_IMAGE = 4, K_MULTIBLOCK = 5, K_ENTITY = 6;
	private static final int ITEM_H = 20, RECIPE_H = 64, IMAGE_H = 20, MULTIBLOCK_H = 92, ENTITY_H = 92, MAX_IMAGE_H = 150;

	/** Holds the loaded book (data-layer), which may have failed to load (null book). */
	private BookDefinition book;
	/** Layout mode: "standard", "single" or "index". */
	private String layoutMode = "standard";
	/** Namespace that registered this book, or null; used to resolve bundled image files. */
	private final String namespace;
	/** The project folder name, or null; used to resolve bundled image files. */
	private final String projectName;

	/** Current view mode: MODE_CONTENTS / MODE_ENTRIES / MODE_READ / MODE_SEARCH / MODE_BOOKMARKS. */
	private int mode = MODE_CONTENTS;
	/** Selected chapter index (or -1 if none) and entry index within that chapter. */
	private int selChapter = -1, selEntry = -1;
	/** Left physical page index (kept even on spreads). */
	private int physPage = 0;
	/** Scroll offset of the current list. */
	private int listScroll = 0;
	/** Search query. */
	private String searchQuery = "";
	/** Search results—{@code [chapterIdx, entryIdx]}, -1 entry = title match. */
	private final List<int[]> searchHits = new ArrayList<>();
	/** Search text box. */
	private EditBox searchField;
	/** Item stack hovered in this frame (set during re-render) and text-tooltip so tooltip is shown after super.render(). */
	private ItemStack hoverStack;
	private Component hoverText;
	/** Guard so the saved position is only restored once—across re-inits (resize). */
	private boolean restored;
	private static final int CHAPTER_TITLE_MAX_LINES = 2;

	public BookViewerScreen(BookDefinition book) {
		this(book, null, null);
	}

	public BookViewerScreen(BookDefinition book, String namespace, String projectName) {
		super(Component.literal("BookKit"));
		this.book = book;
		this.namespace = namespace;
		this.projectName = projectName;
	}

	@Override
	protected void init() {
		// The layout is re-resolved on each init because layout() and every row count depend on
		// it.
		layoutMode = book == null ? "standard" : book.resolvedLayout();
		// init() runs again on every resize, so the saved position is applied only once. Otherwise
		// a resize would throw away any navigation made since the book opened.
		if (!restored) { restored = true; restorePosition(); }
		rebuild();
	}

	/** Persistent key for this book (namespace + id). */
	private String stateKey() {
		// A null namespace becomes an empty prefix, so the key is ":" plus the book id. It stays
		// null without a book, and callers check for that.
		return book == null ? null : (namespace == null ? "" : namespace) + ":" + book.id;
	}

	/** Restores the last reading position—guarded—against book changes: out-of-range or locked hops fall back to contents. */
	private void restorePosition() {
		try {
			int[] pos = BookReadState.getPosition(stateKey());
			// Positions are stored as [mode, chapter, entry, page]. Anything shorter, or a missing
			// book, leaves the default contents view.
			if (pos == null || pos.length < 4 || book == null || book.chapters.isEmpty()) return;
			int m = pos[0], ch = pos[1], en = pos[2], ph = Math.max(0, pos[3]);
			// A chapter that was removed or is now locked since saving is never reopened.
			if (ch < 0 || ch >= book.chapters.size() || book.chapters.get(ch).isLocked()) return;
			BookDefinition.Chapter chapter = book.chapters.get(ch);
			// In index layout the entries list shares the contents screen, so MODE_ENTRIES is only
			// restored in the other layouts.
			if (m == MODE_ENTRIES && !index()) { mode = MODE_ENTRIES; selChapter = ch; return; }
			if (en < 0 || en >= chapter.pages.size() || chapter.pages.get(en).isLocked()) {
				if (index()) selChapter = ch;
				return;
			}
			selChapter = ch; selEntry = en;
			if (!index()) mode = MODE_READ;
			BookTheme.Layout l = layout();
			int count = pageCountFor(chapter.pages.get(en), chapter.title, l.contentTop, l.contentBottom);
			// This clamps against the entry's current page count, since the book or the window
			// size may have changed since the position was saved. An entry with a count of 0 or 1
			// maps to page 0.
			physPage = Math.min(ph, Math.max(0, count - 1));
			// On two-page spreads the left page index must be even. For example, a saved page 5
			// becomes 4, so the spread shows pages 4 and 5.
			if (!single() && !index()) physPage -= (physPage % 2);
		} catch (Exception e) {
			mode = MODE_CONTENTS; selChapter = -1; selEntry = -1; physPage = 0;
		}
	}

	@Override
	public void removed() {
		try {
			if (book != null)
				BookReadState.savePosition(stateKey(), new int[] {
						(mode == MODE_SEARCH || mode == MODE_BOOKMARKS) ? MODE_CONTENTS : mode, selChapter, selEntry, physPage });
		} catch (Exception ignored) {}
		super.removed();
	}

	private boolean index() { return "index".equals(layoutMode); }
	private boolean single() { return "single".equals(layoutMode); }
	/** The layout for the current view mode—spread, or one-page for single-page books. */
	private BookTheme.Layout layout() { return single() ? BookTheme.single(width, height) : BookTheme.spread(width, height); }
	/**
	 * Fourteen pixels below contentTop are kept for the list heading. There is always at least one
	 * row, so scrolling and list loops never see zero capacity.
	 */
	private int listRows(BookTheme.Layout l) { return Math.max(1, (l.contentBottom - (l.contentTop + 14)) / ROW_H); }

	/** Adds an ink-style nav button—drawn in-book, hover highlight. */
	private Button ink(int x, int y, int w, int h, String label, Button.OnPress onPress) {
		BookWidgets.InkButton b = new BookWidgets.InkButton(x, y, w, h, Component.literal(label), onPress, false);
		this.addRenderableWidget(b); return b;
	}

	/** Whether the book has a top-level landing/cover (contents-mode block). */
	private boolean hasLanding() {
		return book != null && book.landingText != null && !book.landingText.isBlank();
	}

	/** The landing text wrapped to the left-page width—shared by layout, render, and hit tests. */
	private List<RichText.Line> landingLines() {
		// Layout, drawing and link hit tests must wrap the same way so their lines line up.
		return RichText.wrap(font, book.landingText, BookTheme.CONTENT_W);
	}

	/** The subtitle, wrapped to the page width, drawn italic and muted under the title. */
	private List<net.minecraft.util.FormattedCharSequence> subtitleLines() {
		if (book.subtitle == null || book.subtitle.isBlank()) return List.of();
		return font.split(Component.literal(book.subtitle).withStyle(ChatFormatting.ITALIC), BookTheme.CONTENT_W);
	}

	/** Y where the landing body begins—below the title and optional subtitle. */
	private int landingTextStartY(BookTheme.Layout l) {
		int ly = l.contentTop + font.lineHeight + 2;
		int subs = subtitleLines().size();
		if (subs > 0) ly += subs * font.lineHeight + 2;
		// This must match the Y steps in drawLandingBlock (title, subtitle, +2, +4). If they
		// differ, link clicks land on the wrong line.
		return ly + 4;
	}

	/** Bottom Y for cover body text before the centered nav buttons. */
	private int singleLandingMaxBottom(BookTheme.Layout l) { return l.contentBottom - 52 - 18; }

	/** Y where the contents list starts—below the landing text on single-page covers. */
	private int contentsListStartY(BookTheme.Layout l) {
		if (single() && hasLanding() && !index()) {
			int ly = landingTextStartY(l);
			int maxBottom = singleLandingMaxBottom(l);
			for (RichText.Line line : landingLines()) {
				// This stops at the same line where drawLandingBlock stops for the same bottom, so
				// the list starts just below the last drawn line.
				if (ly + font.lineHeight > maxBottom) break;
				ly += font.lineHeight;
			}
			// Sixteen pixels leave room for the "Contents" heading, which is drawn 12 pixels above
			// the list start.
			return ly + 16;
		}
		return l.contentTop + 14;
	}

	/** Per-mode row capacity—shorter on single-page covers with landing text above contents. */
	private int contentsRows(BookTheme.Layout l) {
		// This must use the same start Y as the buttons and lock marks, or the rows and locks
		// drift apart.
		return Math.max(1, (l.contentBottom - contentsListStartY(l)) / ROW_H);
	}

	/** Draws the landing/cover block and returns the Y after the last body line. */
	private int drawLandingBlock(GuiGraphics gfx, int x, BookTheme.Layout l, int yMax) {
		gfx.drawString(font, Component.literal(book.title).withStyle(ChatFormatting.BOLD), x, l.contentTop, BookTheme.HEADING, false);
		int ly = l.contentTop + font.lineHeight + 2;
		List<net.minecraft.util.FormattedCharSequence> subs = subtitleLines();
		for (net.minecraft.util.FormattedCharSequence sub : subs) {
			gfx.drawString(font, sub, x, ly, BookTheme.INK_SOFT, false);
			ly += font.lineHeight;
		}
		if (!subs.isEmpty()) ly += 2;
		ly += 4;
		for (RichText.Line line : landingLines()) {
			if (ly + font.lineHeight > yMax) break;
			gfx.drawString(font, RichText.toComponent(line, BookTheme.INK), x, ly, BookTheme.INK, false);
			ly += font.lineHeight;
		}
		return ly;
	}

	/** A click opens a link in the landing text—returns true if it hit one. */
	private boolean handleLandingClick(int x, BookTheme.Layout l, int yMax, double mouseX, double mouseY) {
		if (!hasLanding() || mouseX < x || mouseX > x + BookTheme.CONTENT_W) return false;
		int ly = landingTextStartY(l);
		for (RichText.Line line : landingLines()) {
			if (ly + font.lineHeight > yMax) break;
			if (mouseY >= ly && mouseY < ly + font.lineHeight && RichText.hasLink(line)) {
				String link = RichText.linkAt(font, line, (int) (mouseX - x));
				if (link != null && !link.isBlank()) { navigate(link); return true; }
			}
			ly += font.lineHeight;
		}
		return false;
	}

	/** The small faded lock glyph drawn on locked list rows. */
	private void drawLock(GuiGraphics gfx, int x, int y) {
		int c = BookTheme.INK_SOFT;
		// Shackle and body in a few pixels.
		gfx.fill(x + 1, y, x + 6, y + 1, c);
		gfx.fill(x, y, x + 1, y + 4, c);
		gfx.fill(x + 5, y, x + 6, y + 4, c);
		gfx.fill(x - 1, y + 3, x + 7, y + 8, c);
	}

	/** Faded lock marks over the visible list's locked rows, right-aligned. */
	private void drawListLocks(GuiGraphics gfx, int x, int startY, int total,
	                           java.util.function.IntPredicate lockedFn) {
		BookTheme.Layout l = layout();
		int rows = Math.max(1, (l.contentBottom - startY) / ROW_H);
		// This is negative or zero when listScroll is past the end, and then nothing is drawn.
		int max = Math.min(rows, total - listScroll);
		for (int i = 0; i < max; i++) {
			int idx = listScroll + i;
			// The lock sits 9 pixels in from the right edge of the row.
			if (lockedFn.test(idx)) drawLock(gfx, x + BookTheme.CONTENT_W - 9, startY + i * ROW_H + 2);
		}
	}

	/** The item icon for chapter {@code idx}, or EMPTY if it has none—or its id no longer resolves, falling back to a blank. */
	private ItemStack chapterIcon(int idx) {
		String id = book.chapters.get(idx).icon;
		if (id == null || id.isBlank()) return ItemStack.EMPTY;
		ResourceLocation rl = ResourceLocation.tryParse(id.trim());
		// An unknown or malformed id shows no icon instead of the registry's default item.
		if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return ItemStack.EMPTY;
		return new ItemStack(BuiltInRegistries.ITEM.get(rl));
	}

	private Button tab(int x, int y, int w, int h, String label, Button.OnPress onPress) {
		BookWidgets.TabButton b = new BookWidgets.TabButton(x, y, w, h, Component.literal(label), onPress);
		this.addRenderableWidget(b); return b;
	}

	private void rebuild() {
		// Every rebuild recreates all widgets from the current state. Any new state change must
		// call rebuild() to show up.
		this.clearWidgets();
		BookTheme.Layout l = layout();
		// The footer sits 8 pixels below the book.
		int footY = l.bookY + BookTheme.BOOK_H + 8;
		int centerX = this.width / 2;

		if (book == null) {
			tab(centerX - 50, footY, 100, 20, "Close", b -> this.onClose());
			return;
		}

		if (mode == MODE_SEARCH) {
			buildSearch(l, footY, centerX);
		} else if (mode == MODE_BOOKMARKS) {
			buildBookmarks(l, footY, centerX);
		} else if (index()) {
			buildIndex(l, footY, centerX);
		} else {
			buildStandard(l, footY, centerX);
		}
	}

	// ---------------- search ----------------

	private void buildSearch(BookTheme.Layout l, int footY, int centerX) {
		searchField = new EditBox(font, l.leftContentX, l.contentTop + 12,
				BookTheme.CONTENT_W, 16, Component.literal(""));
		searchField.setMaxLength(60);
		searchField.setValue(searchQuery);
		// Each edit resets scrolling to the top and recomputes the hits at once.
		searchField.setResponder(q -> { searchQuery = q; listScroll = 0; runSearch(); });
		this.addRenderableWidget(searchField);
		this.setInitialFocus(searchField);
		tab(centerX - 104, footY, 100, 20, "Back", b -> { mode = MODE_CONTENTS; listScroll = 0; playFlip(); rebuild(); });
		tab(centerX + 4, footY, 100, 20, "Close", b -> this.onClose());
		// This runs on every rebuild, so hits for the restored query exist before the first frame.
		runSearch();
	}

	private void openSearch() { mode = MODE_SEARCH; listScroll = 0; playFlip(); rebuild(); }

	// ---------------- standard ----------------

	private void buildStandard(BookTheme.Layout l, int footY, int centerX) {
		if (mode == MODE_CONTENTS) {
			// On a spread with a landing block, the left page holds the cover text and the
			// contents list moves to the right page.
			int listX = hasLanding() && !single() ? l.rightContentX : l.leftContentX;
			int listStartY = contentsListStartY(l);
			addList(listX, listStartY,
					contentsRows(l), book.chapters.size(),
					this::chapterListLabel, this::chapterIcon,
					idx -> {
						// Locked rows are still listed but ignore clicks. The lock mark is drawn
						// separately.
						if (book.chapters.get(idx).isLocked()) return;
						mode = MODE_ENTRIES; selChapter = idx; listScroll = 0; rebuild();
					});
			contentsFooter(footY, centerX);
		} else if (mode == MODE_ENTRIES) {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			addList(l.leftContentX, entriesListStartY(l, ch), entriesRows(l, ch),
					ch.pages.size(),
					idx -> entryListLabel(ch, idx),
					null,
					idx -> {
						if (ch.pages.get(idx).isLocked()) return;
						mode = MODE_READ; selEntry = idx; physPage = 0; rebuild();
					});
			tab(centerX - 104, footY, 100, 20, "Back", b -> {
				mode = MODE_CONTENTS; selChapter = -1; listScroll = 0; playFlip(); rebuild();
			});
			tab(centerX + 4, footY, 100, 20, "Close", b -> this.onClose());
		} else {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			int count = pageCountFor(ch.pages.get(selEntry), ch.title, l.contentTop, l.contentBottom);
			addFlip(l, count, single() ? 1 : 2);
			tab(centerX - 158, footY, 100, 20, "Back", b -> {
				mode = MODE_ENTRIES; selEntry = -1; physPage = 0; playFlip(); rebuild();
			});
			bookmarkTab(centerX - 52, footY);
			tab(centerX + 54, footY, 100, 20, "Close", b -> this.onClose());
		}
	}

	/** Contents-mode footer: adds a Bookmarks tab once any are saved. */
	private void contentsFooter(int footY, int centerX) {
		// The footer switches between two and three centered tabs depending on whether bookmarks
		// exist.
		boolean anyMarks = !BookReadState.bookmarks(stateKey()).isEmpty();
		if (anyMarks) {
			tab(centerX - 158, footY, 100, 20, "Search", b -> openSearch());
			tab(centerX - 52, footY, 100, 20, "Bookmarks", b -> { mode = MODE_BOOKMARKS; listScroll = 0; playFlip(); rebuild(); });
			tab(centerX + 54, footY, 100, 20, "Close", b -> this.onClose());
		} else {
			tab(centerX - 104, footY, 100, 20, "Search", b -> openSearch());
			tab(centerX + 4, footY, 100, 20, "Close", b -> this.onClose());
		}
	}

	/** Adds the bookmark-toggle tab for the page currently open. */
	private void bookmarkTab(int x, int footY) {
		// A bookmark is keyed by chapter, entry and left physical page, so toggling it on the
		// other half of a spread refers to the same mark.
		boolean marked = BookReadState.isBookmarked(stateKey(), selChapter, selEntry, physPage);
		tab(x, footY, 100, 20, marked ? "Unmark" : "Bookmark", b -> {
			BookReadState.toggleBookmark(stateKey(), selChapter, selEntry, physPage);
			playFlip(); rebuild();
		});
	}

	// ---------------- index ----------------

	/** Index layout: chapters (or one chapter's entries) on the left, the open entry on the right. */
	private void buildIndex(BookTheme.Layout l, int footY, int centerX) {
		int rows = listRows(l);
		if (selChapter < 0) {
			addList(l.leftContentX, l, rows, book.chapters.size(), this::chapterListLabel, this::chapterIcon, idx -> {
				if (book.chapters.get(idx).isLocked()) return;
				selChapter = idx; selEntry = -1; listScroll = 0; rebuild();
			});
		} else {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			ink(l.leftContentX, l.contentTop, BookTheme.CONTENT_W, ROW_H, "\u2039 Chapters", b -> {
				selChapter = -1; selEntry = -1; listScroll = 0; playFlip(); rebuild();
			});
			// Both the visible entries here and the scroll limit in mouseScrolled subtract this
			// back-link row. Keep the two in step.
			int rowsLeft = Math.max(1, rows - 1);//First row holds the back link
			int max = Math.min(rowsLeft, ch.pages.size() - listScroll);
			for (int i = 0; i < max; i++) {
				int idx = listScroll + i;
				ink(l.leftContentX, l.contentTop + 14 + i * ROW_H, BookTheme.CONTENT_W, ROW_H, trim(entryListLabel(ch, idx), BookTheme.CONTENT_W), b -> {
					if (ch.pages.get(idx).isLocked()) return;
					selEntry = idx; physPage = 0; playFlip(); rebuild();
				});
			}
			// This is range-checked because selEntry can be -1 or stale after navigation.
			if (selEntry >= 0 && selEntry < ch.pages.size()) {
				int count = pageCountFor(ch.pages.get(selEntry), ch.title, l.contentTop, l.contentBottom);
				addRightFlip(l, count);
			}
		}
		if (selChapter >= 0 && selEntry >= 0) {
			tab(centerX - 158, footY, 100, 20, "Search", b -> openSearch());
			bookmarkTab(centerX - 52, footY);
			tab(centerX + 54, footY, 100, 20, "Close", b -> this.onClose());
		} else {
			contentsFooter(footY, centerX);
		}
	}

	// ---------------- bookmarks ----------------

	private void buildBookmarks(BookTheme.Layout l, int footY, int centerX) {
		List<int[]> marks = BookReadState.bookmarks(stateKey());
		int rows = listRows(l);
		// Bookmarks are read fresh on each rebuild, so toggles made elsewhere show up here.
		int max = Math.min(rows, marks.size() - listScroll);
		for (int i = 0; i < max; i++) {
			int idx = listScroll + i;
			int[] bm = marks.get(idx);
			String label = bookmarkLabel(bm);
			BookWidgets.InkButton b = new BookWidgets.InkButton(l.leftContentX, l.contentTop + 14 + i * ROW_H,
					BookTheme.CONTENT_W, ROW_H, Component.literal(trim(label, BookTheme.CONTENT_W)),
					bb -> { if (validBookmark(bm)) openBookmark(bm); }, false);
			// Stale bookmarks stay visible but disabled, labelled "(no longer available)".
			b.active = validBookmark(bm);
			this.addRenderableWidget(b);
		}
		tab(centerX - 104, footY, 100, 20, "Back", b -> { mode = MODE_CONTENTS; listScroll = 0; playFlip(); rebuild(); });
		tab(centerX + 4, footY, 100, 20, "Close", b -> this.onClose());
	}

	/** The bookmark still points at a live entry—not removed or locked since. */
	private boolean validBookmark(int[] bm) {
		// The stored form is [chapter, entry, page]. The page index is not checked here, because
		// openBookmark clamps it.
		if (bm == null || bm.length < 3 || bm[0] < 0 || bm[0] >= book.chapters.size()) return false;
		BookDefinition.Chapter ch = book.chapters.get(bm[0]);
		return !ch.isLocked() && bm[1] >= 0 && bm[1] < ch.pages.size() && !ch.pages.get(bm[1]).isLocked();
	}

	private String bookmarkLabel(int[] bm) {
		if (!validBookmark(bm)) return "\u00a77\u00a7o(no longer available)";
		BookDefinition.Chapter ch = book.chapters.get(bm[0]);
		return plainText(ch.title) + " \u203A " + plainText(entryLabel(ch.pages.get(bm[1]), bm[1])) + " \u2013 p. " + (bm[2] + 1);
	}

	/** Navigates to a bookmark—like opening a search hit, landing on the marked page. */
	private void openBookmark(int[] bm) {
		selChapter = bm[0]; selEntry = bm[1]; listScroll = 0;
		BookDefinition.Chapter ch = book.chapters.get(bm[0]);
		BookTheme.Layout l = layout();
		int count = pageCountFor(ch.pages.get(bm[1]), ch.title, l.contentTop, l.contentBottom);
		// A page past the current end clamps to the last page. For example, a saved page 7 in a
		// 5-page entry opens page 4, which a spread then rounds down to page 4.
		physPage = Math.min(Math.max(0, bm[2]), Math.max(0, count - 1));
		if (!single() && !index()) physPage -= (physPage % 2);
		// Index layout shows the open entry inside the contents view, so it never uses MODE_READ.
		mode = index() ? MODE_CONTENTS : MODE_READ;
		playFlip(); rebuild();
	}

	/**
	 * Adds a scrollable list on the left page.
	 *
	 * @param labels gives the label for absolute indices
	 * @param onClick handles clicks with absolute indices
	 */
	private void addList(BookTheme.Layout l, int rows, int total, LabelFn labels, ClickFn onClick) {
		addList(l.leftContentX, l, rows, total, labels, null, onClick);
	}

	/** addList that also draws {@code icons} before each label—when items have item icons. */
	private void addList(int x, BookTheme.Layout l, int rows, int total, LabelFn labels,
	                     IconFn icons, ClickFn onClick) {
		addList(x, l.contentTop + 14, rows, total, labels, icons, onClick);
	}

	/** Adds one ink button per visible list index at {@code x}/{@code startY}. */
	private void addList(int x, int startY, int rows, int total, LabelFn labels,
	                     IconFn icons, ClickFn onClick) {
		// Only the visible rows become widgets. Indices stay absolute through listScroll, so
		// labels and clicks always get real positions.
		int max = Math.min(rows, total - listScroll);
		for (int i = 0; i < max; i++) {
			int idx = listScroll + i;
			BookWidgets.InkButton b = new BookWidgets.InkButton(x, startY + i * ROW_H,
					BookTheme.CONTENT_W, ROW_H,
					Component.literal(trim(labels.label(idx), BookTheme.CONTENT_W - (icons == null ? 0 : 14))),
					bb -> { playFlip(); onClick.click(idx); }, false);
			if (icons != null) b.withIcon(icons.icon(idx));
			this.addRenderableWidget(b);
		}
	}

	private String chapterListLabel(int idx) {
		BookDefinition.Chapter ch = book.chapters.get(idx);
		if (!ch.isLocked()) return ch.title;
		// Locked titles are greyed and italic, and trimmed to 90 pixels to leave space for the
		// lock mark.
		return "\u00A77\u00A7o" + trim(ch.title, 90);
	}

	private String entryListLabel(BookDefinition.Chapter ch, int idx) {
		BookDefinition.Page page = ch.pages.get(idx);
		String label = entryLabel(page, idx);
		if (!page.isLocked()) return label;
		return "\u00A77\u00A7o" + trim(label, 104);
	}

	/** Two-page flip controls—just below the book left/right pages. */
	private void addFlip(BookTheme.Layout l, int count, int step) {
		Button prev = new BookWidgets.ArrowButton(l.leftContentX, l.contentBottom,
				Component.literal("\u2039"), b -> {
					// This is checked again at press time because the step may go past either end.
					// On spreads the step is 2, so the page stays even.
					if (physPage - step >= 0) { physPage -= step; playFlip(); rebuild(); }
				}, true);
		prev.active = physPage - step >= 0;
		this.addRenderableWidget(prev);

		Button next = new BookWidgets.ArrowButton(l.rightContentX + BookTheme.CONTENT_W - 18,
				l.contentBottom, Component.literal("\u203A"), b -> {
					// On spreads the next spread exists only if its left page is below count. For
					// example, count 5 allows pages 0, 2 and 4.
					if (physPage + step < count) { physPage += step; playFlip(); rebuild(); }
				}, false);
		next.active = physPage + step < count;
		this.addRenderableWidget(next);
	}

	/**
	 * Right-page-only flip for index mode—its left page is the contents list.
	 * Arrows hug the right page corners.
	 */
	private void addRightFlip(BookTheme.Layout l, int count) {
		Button prev = new BookWidgets.ArrowButton(l.rightContentX, l.contentBottom,
				Component.literal("\u2039"), b -> {
					if (physPage > 0) { physPage--; playFlip(); rebuild(); }
				}, true);
		prev.active = physPage > 0;
		this.addRenderableWidget(prev);

		Button next = new BookWidgets.ArrowButton(l.rightContentX + BookTheme.CONTENT_W - 18,
				l.contentBottom, Component.literal("\u203A"), b -> {
					if (physPage + 1 < count) { physPage++; playFlip(); rebuild(); }
				}, false);
		next.active = physPage + 1 < count;
		this.addRenderableWidget(next);
	}

	/** Book-level presentation with any non-blank chapter value taking priority. */
	private BookDefinition.Theme effectiveTheme() {
		BookDefinition.Theme merged = new BookDefinition.Theme();
		BookDefinition.Theme bookTheme = book == null ? null : book.theme;
		BookDefinition.Theme chapterTheme = null;
		if (book != null && selChapter >= 0 && selChapter < book.chapters.size())
			chapterTheme = book.chapters.get(selChapter).theme;
		// A non-blank chapter value wins over the book value. The result is never null, and an
		// empty string means "use the default".
		merged.background = pick(chapterTheme == null ? null : chapterTheme.background,
				bookTheme == null ? null : bookTheme.background);
		merged.pageSound = pick(chapterTheme == null ? null : chapterTheme.pageSound,
				bookTheme == null ? null : bookTheme.pageSound);
		return merged;
	}

	private static String pick(String primary, String fallback) {
		if (primary != null && !primary.isBlank()) return primary;
		return fallback == null ? "" : fallback;
	}

	/**
	 * A pixel-style page-progress bar centered at {@code centerX}: a carved
	 * track, an accent fill, end caps, and a small diamond marker at the
	 * current position.
	 */
	private void drawPageProgress(GuiGraphics gfx, int centerX, int y, int current, int total, int step) {
		if (total <= 1) return;
		// Progress is measured in spreads on two-page views. For example, 5 pages give 3 spreads,
		// and page 4 is spread index 2.
		int spreads = step <= 1 ? total : (total + 1) / 2;//Reading "steps"
		int active = step <= 1 ? current : current / 2;
		// A single spread has no progress to show. This also keeps the later division by spreads -
		// 1 from being zero.
		if (spreads <= 1) return;
		final int tw = 54;
		final int x0 = centerX - tw / 2, x1 = centerX + tw / 2, ty = y + 4;
		gfx.fill(x0, ty, x1, ty + 1, 0x77402F1C);//Darker border for well around bar
		gfx.fill(x0, ty + 1, x1, ty + 2, 0x30FFF3D6);//Bottom of well, lighter border
		// The marker X is interpolated from the first to the last spread. With 3 spreads and a
		// 54-pixel track, spread 1 lands 27 pixels in.
		int mx = Math.round(x0 + (float) active / (spreads - 1) * tw);
		if (mx > x0) gfx.fill(x0, ty, mx, ty + 1, 0xFFB5561F);//Progress
		gfx.fill(x0 - 1, ty - 1, x0, ty + 2, 0x99402F1C);//Left, dark border
		gfx.fill(x1, ty - 1, x1 + 1, ty + 2, 0x99402F1C);//Right, dark border
		gfx.fill(mx - 2, ty + 3, mx + 3, ty + 4, 0x33000000);//Shadow
		for (int dy = -2; dy <= 2; dy++) {
			int hw = 2 - Math.abs(dy);
			gfx.fill(mx - hw, ty + dy, mx + hw + 1, ty + dy + 1, 0xFF5A3A1E);//Dark outline
		}
		for (int dy = -1; dy <= 1; dy++) {
			int hw = 1 - Math.abs(dy);
			gfx.fill(mx - hw, ty + dy, mx + hw + 1, ty + dy + 1, 0xFFE7A33B);//Gold core
		}
		gfx.fill(mx, ty - 1, mx + 1, ty, 0xCCFFF6DD);//Light tip
	}

	/** Plays the active theme's page flip—falling back to a vanilla turn. */
	private void playFlip() {
		SoundEvent ev = null;
		String id = effectiveTheme().pageSound;//Chapter overrides book-level default
		if (id != null && !id.isBlank()) {
			ResourceLocation rl = ResourceLocation.tryParse(id.trim());
			if (rl != null) {
				// Ids missing from the registry get an ad-hoc event.
				ev = BuiltInRegistries.SOUND_EVENT.get(rl);
				// An id missing from the registry still gets an event, so resource-pack sounds can
				// play without being registered.
				if (ev == null) ev = SoundEvent.createVariableRangeEvent(rl);
			}
		}
		if (ev == null) ev = SoundEvents.BOOK_PAGE_TURN;
		try {
			// If the chosen event fails to play, the vanilla page turn plays instead.
			Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ev, 1.0F));
		} catch (Exception ignored) {
			// Fall back to vanilla if the event can't play.
			Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
		}
	}

	/** The label for the {@code idx}-th entry in a chapter—numbered, titled. */
	private String entryLabel(BookDefinition.Page p, int idx) {
		// Untitled entries fall back to "page N". The number is always 1-based, matching the link
		// syntax in navigate().
		String head = (p.title != null && !p.title.isBlank()) ? p.title : "page " + (idx + 1);
		String prefix = (idx + 1) + ". ";
		return prefix + head;
	}

	/** Trims to fit {@code width} pixels with an ellipsis. */
	private String trim(String s, int width) { return trim(s, width, ""); }

	/** Trims like {@link #trim} but also sees {@code measurePrefix}'s glyphs—for labels drawn bold/colored. */
	private String trim(String s, int width, String measurePrefix) {
		if (s == null) return "";
		// Measuring with measurePrefix counts bold or colour codes that change glyph widths but
		// are not part of the returned text.
		if (font.width(measurePrefix + s) <= width) return s;
		String e = "...";
		int i = s.length();
		while (i > 0 && font.width(measurePrefix + s.substring(0, i) + e) > width) i--;
		return s.substring(0, Math.max(0, i)) + e;
	}

	/** Chapter-title wrap shared by page splitting and render drawing, capped to {@code maxLines}. */
	private List<BookTheme.Line> cappedTitleLines(String title, int width, int maxLines, boolean bold) {
		List<BookTheme.Line> lines = BookTheme.wrap(font, title == null ? "" : title, width);
		if (lines.size() <= maxLines) return lines;
		// maxLines must be at least 1 here, or subList gets a negative end.
		List<BookTheme.Line> out = new ArrayList<>(lines.subList(0, maxLines - 1));
		BookTheme.Line last = lines.get(maxLines - 1);
		// The last kept line takes the rest of the title, flattened and trimmed with an ellipsis.
		String rest = title.substring(last.start).replace('\n', ' ').replace('\f', ' ');
		// Formatting still active at that offset is included in the measurement, so the ellipsis
		// fits as it is drawn.
		String measurePrefix = (bold ? "\u00A7l" : "") + BookTheme.activePrefix(title, last.start);
		out.add(new BookTheme.Line(last.start, trim(rest, width, measurePrefix)));
		return out;
	}

	/** The entries-page header—wrapped to the page and capped at two lines. */
	private List<BookTheme.Line> entriesHeaderLines(BookDefinition.Chapter ch) {
		return cappedTitleLines(ch.title, BookTheme.CONTENT_W, CHAPTER_TITLE_MAX_LINES, true);
	}

	/**
	 * Entry list y after any wrapped entries-title lines. Use this for list
	 * clicks, locks, and hovers so they track the real rendered start.
	 */
	private int entriesListStartY(BookTheme.Layout l, BookDefinition.Chapter ch) {
		int lines = Math.max(1, entriesHeaderLines(ch).size());
		// Each extra header line moves the list down by one line height plus 2 pixels. For
		// example, a 2-line title starts the list 11 pixels lower with the vanilla font.
		return l.contentTop + 14 + (lines - 1) * (font.lineHeight + 2);
	}

	/** Row capacity for the entries list—reduced if the wrapped header pushed its start lower. */
	private int entriesRows(BookTheme.Layout l, BookDefinition.Chapter ch) {
		return Math.max(1, (l.contentBottom - entriesListStartY(l, ch)) / ROW_H);
	}

	// ---------------- rendering ----------------

	@Override
	public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		renderBackground(gfx, mouseX, mouseY, partialTick);

		BookTheme.Layout l = layout();
		// A resolved background image replaces the drawn page art and the frame overlay.
		BookImageStore.Entry bg = BookImageStore.resolve(effectiveTheme().background, projectName, namespace);
		if (bg != null) {
			int pad = 6;
			int bx = l.bookX - pad, by = l.bookY - pad;
			int bw = (single() ? BookTheme.PAGE_W : BookTheme.BOOK_W) + pad * 2, bh = BookTheme.BOOK_H + pad * 2;
			gfx.blit(bg.texture, bx, by, bw, bh, 0.0F, 0.0F, bg.width, bg.height, bg.width, bg.height);
		} else if (single()) {
			BookTheme.drawSinglePage(gfx, l);
		} else {
			BookTheme.drawSpread(gfx, l);
		}
		if (bg == null) BookTheme.drawFrameOverlay(gfx, l, single());

		if (book == null) {
			gfx.drawCenteredString(font, Component.literal("Book not found")
					.withStyle(ChatFormatting.RED), width / 2, l.bookY + 30, 0xFFFFFF);
			super.render(gfx, mouseX, mouseY, partialTick);
			return;
		}

		gfx.drawCenteredString(font, Component.literal(book.title).withStyle(ChatFormatting.BOLD),
				width / 2, l.bookY - 18, 0xFFE9D9B6);

		// Hover state is cleared each frame and set during drawing. The tooltip is then drawn
		// after super.render() so it sits above the widgets.
		hoverStack = null;
		hoverText = null;
		if (mode == MODE_SEARCH) {
			renderSearch(gfx, l, mouseX, mouseY);
		} else if (mode == MODE_BOOKMARKS) {
			gfx.drawString(font, Component.literal("Bookmarks").withStyle(ChatFormatting.BOLD),
					l.leftContentX, l.contentTop, BookTheme.HEADING, false);
		} else if (index()) {
			renderIndex(gfx, l, mouseX, mouseY);
		} else {
			renderStandard(gfx, l, mouseX, mouseY);
		}

		super.render(gfx, mouseX, mouseY, partialTick);

		// Tooltip for any hovered embed (always on top)
		if (hoverStack != null && !hoverStack.isEmpty()) {
			gfx.renderTooltip(font, hoverStack, mouseX, mouseY);
		} else if (hoverText != null) {
			gfx.renderTooltip(font, hoverText, mouseX, mouseY);
		}
	}

	/** Row capacity of the left search column—results sit below the box. */
	private int searchLeftRows(BookTheme.Layout l) {
		// Forty-four pixels clear the heading, the search box and the status line.
		return Math.max(1, (l.contentBottom - (l.contentTop + 44)) / ROW_H);
	}
	/** Row capacity of the right column—full height, or none on a single page. */
	private int searchRightRows(BookTheme.Layout l) {
		// The right column is used only on spreads, so capacity falls back to the left column on
		// single pages.
		return single() ? 0 : Math.max(0, (l.contentBottom - l.contentTop) / ROW_H);
	}
	/** Total visible search rows across both columns. */
	private int searchCapacity(BookTheme.Layout l) { return searchLeftRows(l) + searchRightRows(l); }

	/** Pixel top-left for a search slot—left column fills then the right column continues. */
	private int[] searchSlotRect(BookTheme.Layout l, int slot) {
		int leftRows = searchLeftRows(l);
		// Slots fill the left column first and then continue at the top of the right column.
		// searchHitAt and renderSearch both depend on this mapping.
		if (slot < leftRows) return new int[] { l.leftContentX, l.contentTop + 44 + slot * ROW_H };
		return new int[] { l.rightContentX, l.contentTop + (slot - leftRows) * ROW_H };
	}

	/** The search-hit index under a point, or -1—across both columns. */
	private int searchHitAt(BookTheme.Layout l, double mouseX, double mouseY) {
		int capacity = searchCapacity(l);
		for (int slot = 0; slot < capacity; slot++) {
			int hitIdx = listScroll + slot;
			if (hitIdx >= searchHits.size()) break;
			int[] r = searchSlotRect(l, slot);
			if (mouseX >= r[0] && mouseX < r[0] + BookTheme.CONTENT_W
					&& mouseY >= r[1] && mouseY < r[1] + ROW_H) return hitIdx;
		}
		return -1;
	}

	/** Search mode: the prompt and count on the left page, results across both. */
	private void renderSearch(GuiGraphics gfx, BookTheme.Layout l, int mouseX, int mouseY) {
		gfx.drawString(font, Component.literal("Search").withStyle(ChatFormatting.BOLD),
				l.leftContentX, l.contentTop, BookTheme.HEADING, false);
		String q = searchQuery.strip();
		// Queries shorter than 2 characters after stripping produce no hits, matching the check in
		// runSearch.
		if (q.length() < 2) {
			gfx.drawString(font, Component.literal("Type at least 2 characters")
					.withStyle(ChatFormatting.ITALIC), l.leftContentX, l.contentTop + 33, BookTheme.INK_SOFT, false);
			return;
		}
		String status = searchHits.isEmpty() ? "No results"
				: searchHits.size() >= MAX_SEARCH_HITS ? MAX_SEARCH_HITS + "+ results"
						: searchHits.size() + (searchHits.size() == 1 ? " result" : " results");
		gfx.drawString(font, Component.literal(status).withStyle(ChatFormatting.ITALIC),
				l.leftContentX, l.contentTop + 33, BookTheme.INK_SOFT, false);

		// Results across both columns—left page fills first, continuing right on spreads.
		int capacity = searchCapacity(l);
		for (int slot = 0; slot < capacity; slot++) {
			int hitIdx = listScroll + slot;
			if (hitIdx >= searchHits.size()) break;
			int[] r = searchSlotRect(l, slot);
			boolean hover = mouseX >= r[0] && mouseX < r[0] + BookTheme.CONTENT_W
					&& mouseY >= r[1] && mouseY < r[1] + ROW_H;
			if (hover) gfx.fill(r[0] - 1, r[1] - 1, r[0] + BookTheme.CONTENT_W + 1,
					r[1] + ROW_H - 1, 0x33000000);
			int[] hit = searchHits.get(hitIdx);
			gfx.drawString(font, Component.literal(trim(searchHitLabel(hit), BookTheme.CONTENT_W)),
					r[0], r[1] + 2, hit[1] < 0 ? BookTheme.HEADING : BookTheme.INK, false);
		}
		if (searchHits.size() > capacity) {
			gfx.drawCenteredString(font, Component.literal((listScroll + 1) + " - "
					+ Math.min(listScroll + capacity, searchHits.size()) + " / " + searchHits.size()),
					width / 2, l.contentBottom + 2, BookTheme.INK_SOFT);
		}
	}

	private String searchHitLabel(int[] hit) {
		BookDefinition.Chapter ch = book.chapters.get(hit[0]);
		String chTitle = plainText(ch.title);
		if (hit[1] < 0) return "\u00A7l" + chTitle;
		return chTitle + " \u203A " + plainText(entryLabel(ch.pages.get(hit[1]), hit[1]));
	}

	/** (Re)computes search hits, capped at {@link #MAX_SEARCH_HITS}. */
	private void runSearch() {
		searchHits.clear();
		String q = searchQuery.strip().toLowerCase(java.util.Locale.ROOT);
		// A query under 2 characters leaves the hit list empty instead of matching everything.
		if (q.length() < 2 || book == null) return;
		for (int ci = 0; ci < book.chapters.size(); ci++) {
			BookDefinition.Chapter ch = book.chapters.get(ci);
			// Locked chapters and entries are skipped completely, so search never shows their
			// titles.
			if (ch.isLocked()) continue;//Never list hidden info
			if (plainText(ch.title).toLowerCase(java.util.Locale.ROOT).contains(q)) {
				searchHits.add(new int[] { ci, -1 });
				// Scanning stops at the cap, so very large books do not build unbounded hit lists
				// on each keystroke.
				if (searchHits.size() >= MAX_SEARCH_HITS) return;
			}
			for (int pi = 0; pi < ch.pages.size(); pi++) {
				if (ch.pages.get(pi).isLocked()) continue;//Never list hidden info
				if (pageMatches(ch.pages.get(pi), q)) {
					searchHits.add(new int[] { ci, pi });
					if (searchHits.size() >= MAX_SEARCH_HITS) return;
				}
			}
		}
	}

	private boolean pageMatches(BookDefinition.Page page, String q) {
		if (plainText(page.title).toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
		for (BookDefinition.Block block : page.resolvedBlocks()) {
			// A block with no type is treated as text, the same way buildSegments treats it.
			String type = block.type == null ? "text" : block.type;
			if ("text".equals(type)) {
				if (plainText(block.text).toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
			} else {
				String value = block.value == null ? "" : block.value.trim();
				if (value.isEmpty()) continue;
				if (value.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
				// An item embed also matches its display name, so "diamond" finds a page whose
				// value is only an id.
				if ("item".equals(type)
						&& BookContent.itemStack(value).getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(q))
					return true;
				if ("entity".equals(type) && entityNameMatches(value, q)) return true;
			}
		}
		return false;
	}

	/**
	 * The registered display name of an entity type matches a
	 * search—so {@code creeper} finds a page embedding {@code minecraft:creeper}
	 * even though the raw value never contains the word.
	 */
	private static boolean entityNameMatches(String id, String q) {
		try {
			Optional<EntityType<?>> type = EntityType.byString(id);
			return type.isPresent()
					&& type.get().getDescription().getString().toLowerCase(java.util.Locale.ROOT).contains(q);
		} catch (Exception e) {//A malformed entity id merely fails to match.
			return false;
		}
	}

	/** Navigates to a hit—the entry's page, or its chapter's entry list. */
	private void openHit(int ci, int pi) {
		selChapter = ci; listScroll = 0;
		if (pi < 0) {
			selEntry = -1; physPage = 0;
			if (!index()) mode = MODE_ENTRIES; else mode = MODE_CONTENTS;
		} else {
			selEntry = pi;
			physPage = hitPhysPage(ci, pi);
			if (!index()) mode = MODE_READ; else mode = MODE_CONTENTS;
		}
		playFlip();
		rebuild();
	}

	/** The physical page holding the first occurrence of the search query in that entry. */
	private int hitPhysPage(int ci, int pi) {
		BookTheme.Layout l = layout();
		BookDefinition.Chapter ch = book.chapters.get(ci);
		BookDefinition.Page page = ch.pages.get(pi);
		// This must paginate exactly as rendering does, or the result points at the wrong page.
		List<Seg> segs = buildSegments(page, ch.title);
		List<int[]> pages = paginateSegments(segs, l.contentBottom - l.contentTop);
		String q = searchQuery.strip().toLowerCase(java.util.Locale.ROOT);
		int segIdx = -1;
		for (int i = 0; i < segs.size(); i++) {
			Seg seg = segs.get(i);
			// Only text and heading lines are searched. A hit inside an embed's value falls back
			// to page 0.
			if (seg.kind == K_TEXT || seg.kind == K_HEADING) {
				String plain = seg.rich != null ? seg.rich.plain() : seg.text;
				if (plain != null && plain.toLowerCase(java.util.Locale.ROOT).contains(q)) { segIdx = i; break; }
			}
		}
		if (segIdx < 0) return 0;//No text line matched
		int phys = 0;
		for (int p = 0; p < pages.size(); p++)
			if (segIdx >= pages.get(p)[0] && segIdx < pages.get(p)[1]) { phys = p; break; }
		// On spreads the result is rounded down to the even left page.
		if (!single() && !index()) phys -= (phys % 2);
		return phys;
	}

	/** Plain text of a raw description—formatting tags stripped for measuring/comparing. */
	private static String plainText(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A section sign and the character after it are both dropped. A section sign at the
			// very end is kept as is.
			if (c == '\u00A7' && i + 1 < s.length()) { i++; continue; }
			if (c == '[') {
				int close = s.indexOf(']', i);
				// Only the known markup tags are removed. Other bracketed text, or a '[' with no
				// closing bracket, stays in the text.
				if (close > i && isMarkupTag(s.substring(i + 1, close))) { i = close; continue; }
			}
			sb.append((c == '\n' || c == '\f') ? ' ' : c);// Measuring/comparison is single-line.
		}
		return sb.toString();
	}

	/** Whether a bracket's content is one of RichText's markup tags—other brackets are kept. */
	private static boolean isMarkupTag(String tag) {
		// Closing tags are matched by name without the slash, and "name=value" tags by the part
		// before '='.
		if (tag.startsWith("/")) tag = tag.substring(1);
		int eq = tag.indexOf('=');
		String name = eq >= 0 ? tag.substring(0, eq) : tag;
		return name.equals("b") || name.equals("i") || name.equals("u") || name.equals("s")
				|| name.equals("c") || name.equals("link") || name.equals("f");
	}

	/** Standard layout: contents, a chapter's entry list, or the open entry's page(s). */
	private void renderStandard(GuiGraphics gfx, BookTheme.Layout l, int mouseX, int mouseY) {
		if (mode == MODE_CONTENTS) {
			// This must match the list X chosen in buildStandard, or the lock marks sit beside the
			// wrong list.
			int listX = hasLanding() && !single() ? l.rightContentX : l.leftContentX;
			drawListLocks(gfx, listX, contentsListStartY(l),
					book.chapters.size(), idx -> book.chapters.get(idx).isLocked());
			if (single() && hasLanding()) {
				drawLandingBlock(gfx, l.leftContentX, l, singleLandingMaxBottom(l));
				gfx.drawString(font, Component.literal("Contents").withStyle(ChatFormatting.BOLD),
						l.leftContentX, contentsListStartY(l) - 12, BookTheme.HEADING, false);
			} else if (hasLanding() && !single()) {
				drawLandingBlock(gfx, l.leftContentX, l, l.contentBottom);
				gfx.drawString(font, Component.literal("Contents").withStyle(ChatFormatting.BOLD),
						l.rightContentX, l.contentTop, BookTheme.HEADING, false);
			} else {
				gfx.drawString(font, Component.literal("Contents").withStyle(ChatFormatting.BOLD),
						l.leftContentX, l.contentTop, BookTheme.HEADING, false);
				// Without a landing block, the subtitle heads the right page.
				if (!single() && book.subtitle != null && !book.subtitle.isBlank())
					gfx.drawString(font, Component.literal(trim(book.subtitle, BookTheme.CONTENT_W))
							.withStyle(ChatFormatting.ITALIC), l.rightContentX, l.contentTop, BookTheme.INK_SOFT, false);
			}
		} else if (mode == MODE_ENTRIES) {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			int hy = l.contentTop;
			for (BookTheme.Line line : entriesHeaderLines(ch)) {
				String pre = "\u00A7l" + BookTheme.activePrefix(ch.title == null ? "" : ch.title, line.start);//Bold, plus the formatting active at this line
				gfx.drawString(font, Component.literal(pre + line.text), l.leftContentX, hy, BookTheme.HEADING, false);
				hy += font.lineHeight + 2;//Line spacing
			}
			drawListLocks(gfx, l.leftContentX, entriesListStartY(l, ch),
					ch.pages.size(), idx -> ch.pages.get(idx).isLocked());
		} else {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			BookDefinition.Page page = ch.pages.get(selEntry);
			int count = pageCountFor(page, ch.title, l.contentTop, l.contentBottom);
			scissorPage(gfx, l.leftContentX, l);
			// Every page drawn is clipped to its column, so oversized embeds cannot spill onto the
			// facing page.
			renderEntryPage(gfx, page, ch.title, l.leftContentX, l.contentTop, l.contentBottom, physPage, mouseX, mouseY);
			gfx.disableScissor();
			if(single()) {
				drawPageProgress(gfx, l.leftContentX + 58, l.contentBottom + 4,
						physPage, count, 1);
				return;
			}
			scissorPage(gfx, l.rightContentX, l);//Clip overflowing content to page borders
			// The right page shows physPage + 1. When that is past the last page, renderEntryPage
			// draws nothing.
			renderEntryPage(gfx, page, ch.title, l.rightContentX, l.contentTop, l.contentBottom, physPage + 1, mouseX, mouseY);
			gfx.disableScissor();
			drawPageProgress(gfx, width / 2, l.contentBottom + 4, physPage, count, 2);
		}
	}

	/** Index layout: nested contents on the left, current entry on the right. */
	private void renderIndex(GuiGraphics gfx, BookTheme.Layout l, int mouseX, int mouseY) {
		if (selChapter < 0) {
			gfx.drawString(font, Component.literal("Contents").withStyle(ChatFormatting.BOLD),
					l.leftContentX, l.contentTop, BookTheme.HEADING, false);
			drawListLocks(gfx, l.leftContentX, l.contentTop + 14,
					book.chapters.size(), idx -> book.chapters.get(idx).isLocked());
		} else if (selChapter < book.chapters.size()) {
			BookDefinition.Chapter lockCh = book.chapters.get(selChapter);
			// Only the entries that buildIndex shows get a lock: the back-link row takes one row.
			drawListLocks(gfx, l.leftContentX, l.contentTop + 14,
					Math.min(lockCh.pages.size(), listScroll + Math.max(1, listRows(l) - 1)), idx -> lockCh.pages.get(idx).isLocked());
		}

		if (selChapter >= 0 && selEntry >= 0 && selChapter < book.chapters.size()) {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			if (selEntry < ch.pages.size()) {
				BookDefinition.Page page = ch.pages.get(selEntry);
				int count = pageCountFor(page, ch.title, l.contentTop, l.contentBottom);
				scissorPage(gfx, l.rightContentX, l);//Clip overflowing content to page borders
				renderEntryPage(gfx, page, ch.title, l.rightContentX, l.contentTop, l.contentBottom, physPage, mouseX, mouseY);
				gfx.disableScissor();
				drawPageProgress(gfx, l.rightContentX + 58,
						l.contentBottom + 4, physPage, count, 1);
			}
		} else if (hasLanding()) {
			drawLandingBlock(gfx, l.rightContentX, l, l.contentBottom);//Landing block fills the right page until an entry is opened
		} else {
			gfx.drawString(font, Component.literal("Select an entry")
					.withStyle(ChatFormatting.ITALIC), l.rightContentX, l.contentTop, BookTheme.INK_SOFT, false);
		}
	}

	/** Clips drawing to one page column. */
	private void scissorPage(GuiGraphics gfx, int x, BookTheme.Layout l) {
		// The clip rectangle runs one line height below contentBottom, so text drawn on the last
		// line is not cut off.
		gfx.enableScissor(x, l.contentTop - 1, x + BookTheme.CONTENT_W + 1, l.contentBottom+font.lineHeight);//One line of room below the text area
	}

	private interface LabelFn { String label(int idx); }
	private interface ClickFn { void click(int idx); }
	/** Icon lookup for list entries; may return {@link ItemStack#EMPTY}. */
	private interface IconFn { ItemStack icon(int idx); }

	/** One rendered segment of an entry page--a text line or an embed. */
	private static final class Seg {
		int kind, height;
		String text = "";        // plain line (headings)
		String src = ""; int srcStart;   // the line's source text, for active-format styling
		boolean bold; int color; // heading style
		String value = "";       // embed value
		boolean breakBefore;
		BookDefinition.Block block;   // the resolved source block, for embeds
		RichText.Line rich;           // pre-wrapped styled line, text segs
	}

	private Seg headingSeg(String lineText, String src, int srcStart, boolean bold) {
		Seg s = new Seg(); s.kind = K_HEADING; s.height = font.lineHeight; s.text = lineText;
		s.src = src; s.srcStart = srcStart;//The line's source text, for in-line formatting (color, bold)
		s.bold = bold; s.color = BookTheme.HEADING;
		return s;
	}

	private List<Seg> buildSegments(BookDefinition.Page page, String chapterTitle) {
		List<Seg> segs = new ArrayList<>();
		// The chapter title heads every entry, capped at two lines like the entries header. This
		// is why page counts depend on the chapter title too.
		if (chapterTitle != null && !chapterTitle.isBlank())
			for (BookTheme.Line line : cappedTitleLines(chapterTitle, BookTheme.CONTENT_W, CHAPTER_TITLE_MAX_LINES, true))
				segs.add(headingSeg(line.text, chapterTitle, line.start, true));
		if (page.title != null && !page.title.isBlank())
			for (BookTheme.Line line : BookTheme.wrap(font, page.title, BookTheme.CONTENT_W))
				segs.add(headingSeg(line.text, page.title, line.start, false));
		for (BookDefinition.Block block : page.resolvedBlocks()) {
			String type = block.type == null ? "text" : block.type;
			if ("text".equals(type)) {
				String body = block.text == null ? "" : block.text;
				for (RichText.Line line : RichText.wrap(font, body, BookTheme.CONTENT_W)) {
					Seg s = new Seg(); s.kind = K_TEXT; s.height = font.lineHeight; s.rich = line;
					// Forced page breaks come from the wrapped text lines. Only text segments can
					// set breakBefore.
					s.color = BookTheme.INK; s.breakBefore = line.pageBreakBefore;
					segs.add(s);
				}
			} else if ("item".equals(type)) {
				segs.add(embedSeg(K_ITEM, ITEM_H, block));
			} else if ("recipe".equals(type)) {
				segs.add(embedSeg(K_RECIPE, RECIPE_H, block));
			} else if ("image".equals(type)) {
				// Image height is measured from the resolved file, so pagination matches the
				// fitted image drawn later.
				segs.add(embedSeg(K_IMAGE, imageHeight(block.value), block));
			} else if ("multiblock".equals(type)) {
				segs.add(embedSeg(K_MULTIBLOCK, MULTIBLOCK_H, block));
			} else if ("entity".equals(type)) {
				segs.add(embedSeg(K_ENTITY, ENTITY_H, block));
			}
		}

		return segs;
	}

	private Seg embedSeg(int kind, int height, BookDefinition.Block block) {
		Seg s = new Seg(); s.kind = kind; s.height = height;
		s.value = block == null || block.value == null ? "" : block.value; s.block = block;
		return s;
	}

	/** A multiblock embed's projection key—its inline pattern and key, or else its value. */
	private static String ghostKey(BookDefinition.Block block) {
		// Inline patterns and value references get different prefixes, so the two kinds can never
		// share a key.
		if (block == null) return "";
		if (block.multiblock != null && block.multiblock.pattern != null && !block.multiblock.pattern.isEmpty())
			return "p:" + block.multiblock.pattern + "|" + block.multiblock.key;
		return "v:" + (block.value == null ? "" : block.value);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button == 0 && book != null && !book.chapters.isEmpty()) {
			BookTheme.Layout l = layout();
			if (mode == MODE_SEARCH) {
				int hit = searchHitAt(l, mouseX, mouseY);
				if (hit >= 0) { int[] h = searchHits.get(hit); openHit(h[0], h[1]); return true; }
				return super.mouseClicked(mouseX, mouseY, button);
			} else if (mode == MODE_CONTENTS && hasLanding()) {
				// A click on a link in the landing block follows it.
				if (!index() && !single()
						&& handleLandingClick(l.leftContentX, l, l.contentBottom, mouseX, mouseY)) return true;
				if (!index() && single()
						&& handleLandingClick(l.leftContentX, l, singleLandingMaxBottom(l), mouseX, mouseY)) return true;
				if (index() && (selChapter < 0 || selEntry < 0)
						&& handleLandingClick(l.rightContentX, l, l.contentBottom, mouseX, mouseY)) return true;
			}
			// The bookmarks view has its own buttons, so entry-page hit tests are skipped there.
			if (index() && mode != MODE_BOOKMARKS) {
				// Clicks on the open entry page: multiblock projection or links.
				if (selChapter >= 0 && selEntry >= 0 && selChapter < book.chapters.size()) {
					BookDefinition.Chapter ch = book.chapters.get(selChapter);
					if (selEntry < ch.pages.size()
							&& hitMultiblock(ch.pages.get(selEntry), ch.title, l.rightContentX, l.contentTop,
									l.contentBottom, physPage, mouseX, mouseY)) return true;
				}
			} else if (mode == MODE_READ && selChapter >= 0 && selChapter < book.chapters.size()) {
				BookDefinition.Chapter ch = book.chapters.get(selChapter);
				if (selEntry >= 0 && selEntry < ch.pages.size()) {
					BookDefinition.Page page = ch.pages.get(selEntry);
					if (hitMultiblock(page, ch.title, l.leftContentX, l.contentTop, l.contentBottom, physPage, mouseX, mouseY)
							|| (!single() && hitMultiblock(page, ch.title, l.rightContentX, l.contentTop, l.contentBottom, physPage + 1, mouseX, mouseY)))
						return true;
				}
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	/**
	 * If {@code physIndex}'s page in {@code page} holds a multiblock embed at
	 * {@code (mouseX,mouseY)} within the page at {@code x}: toggles its world-ghost
	 * overlay (closing the book to place) and returns true. A link on a text line
	 * there is followed. False otherwise.
	 */
	private boolean hitMultiblock(BookDefinition.Page page, String chapterTitle, int x, int top, int bottom,
	                              int physIndex, double mouseX, double mouseY) {
		// The column edge at x + CONTENT_W is inclusive here, while drawing treats it as exclusive.
		if (mouseX < x || mouseX > x + BookTheme.CONTENT_W || mouseY < top || mouseY > bottom) return false;
		List<Seg> segs = buildSegments(page, chapterTitle);
		List<int[]> pages = paginateSegments(segs, bottom - top);
		// Segments are rebuilt and paginated the same way as in rendering, so clicks map to what
		// is on screen.
		if (physIndex < 0 || physIndex >= pages.size()) return false;
		int[] r = pages.get(physIndex);
		int y = top;
		for (int i = r[0]; i < r[1]; i++) {
			Seg s = segs.get(i);
			if (mouseY >= y && mouseY < y + s.height) {
				if (s.kind == K_MULTIBLOCK) {
					BookMultiblock.Parsed mb = BookMultiblock.parse(s.block);
					if (mb == null) return false;
					String key = ghostKey(s.block);
					// Clicking the active projection clears it. Clicking another one replaces it
					// and closes the book, but only if placing it succeeded.
					if (MultiblockGhost.isActive(key)) {
						MultiblockGhost.clear();
					} else if (MultiblockGhost.place(mb, key)) {
						this.onClose();//Project, then leave
					}
					return true;
				}
				if (s.kind == K_TEXT && s.rich != null && RichText.hasLink(s.rich)) {
					String link = RichText.linkAt(font, s.rich, (int) (mouseX - x));
					if (link != null && !link.isBlank()) { navigate(link); return true; }
				}
				// Only the segment under the pointer is checked. A click on any other kind of
				// segment ends the search.
				return false;//Nothing clickable here
			}
			y += s.height;
		}
		return false;
	}

	/**
	 * Follows an in-book link: an external URL opens behind Minecraft's standard
	 * confirmation prompt; anything else is an entry target
	 * ({@code chapterId}, or {@code chapterId/entryNumber}, 1-based from the
	 * entry list).
	 */
	private void navigate(String target) {
		if (target.startsWith("http://") || target.startsWith("https://")) {
			ConfirmLinkScreen.confirmLinkNow(this, target);
			return;
		}
		// split with limit 2 keeps everything after the first '/' as the entry part.
		String[] parts = target.split("/", 2);
		int chIdx = -1;
		for (int i = 0; i < book.chapters.size(); i++)
			if (parts[0].equals(book.chapters.get(i).id)) { chIdx = i; break; }
		if (chIdx < 0) return;
		int entry = -1;
		if (parts.length > 1) {
			// A missing or non-numeric entry part leaves entry at -1, so the chapter's entry list
			// opens instead.
			try { entry = Integer.parseInt(parts[1].trim()) - 1; } catch (NumberFormatException ignored) {}
		}
		BookDefinition.Chapter ch = book.chapters.get(chIdx);
		// Link targets are not checked for locks; only the chapter id and the entry range are
		// validated.
		selChapter = chIdx; listScroll = 0; physPage = 0;
		if (entry >= 0 && entry < ch.pages.size()) {
			selEntry = entry;
			if (!index()) mode = MODE_READ;
		} else {
			selEntry = -1;
			if (!index()) mode = MODE_ENTRIES;
		}
		playFlip();
		rebuild();
	}

	private int imageHeight(String value) {
		BookImageStore.Entry entry = BookImageStore.resolve(value, projectName, namespace);
		if (entry == null) return IMAGE_H;
		int[] wh = fit(entry);
		// Four pixels of spare height are added below the image before the next segment.
		return wh[1] + 4;//A little spare
	}

	/** Image size fitted within the page—max 116x150—preserving aspect ratio. */
	private int[] fit(BookImageStore.Entry entry) {
		int w = entry.width, h = entry.height;
		// Width is fitted first and height second. This keeps the aspect ratio within 116x150: a
		// 232x400 image becomes 116x200, then 87x150.
		if (w > BookTheme.CONTENT_W) { h = Math.round(h * (BookTheme.CONTENT_W / (float) w)); w = BookTheme.CONTENT_W; }
		if (h > MAX_IMAGE_H) { w = Math.round(w * (MAX_IMAGE_H / (float) h)); h = MAX_IMAGE_H; }
		// Both sides are at least 1, so tiny or zero-size images still give a valid blit size.
		return new int[] { Math.max(1, w), Math.max(1, h) };
	}

	/** Splits segments into physical pages—honoring force breaks and available height. */
	private List<int[]> paginateSegments(List<Seg> segs, int avail) {
		List<int[]> pages = new ArrayList<>();
		// An entry with no segments still yields one empty page, so page counts are never zero and
		// index 0 is always valid.
		if (segs.isEmpty()) { pages.add(new int[] { 0, 0 }); return pages; }
		int i = 0;
		while (i < segs.size()) {
			int start = i;
			int used = 0;
			while (i < segs.size()) {
				Seg s = segs.get(i);
				// A forced break is ignored on a page's first segment, so it never produces an
				// empty page.
				if (i > start && s.breakBefore) break;
				// The used > 0 test lets an oversized first segment through instead of leaving the
				// page empty.
				if (used > 0 && used + s.height > avail) break;
				used += s.height;
				i++;
			}
			pages.add(new int[] { start, i });
		}
		return pages;
	}

	/** Number of physical pages an open page takes at the column's layout. */
	private int pageCountFor(BookDefinition.Page page, String chapterTitle, int top, int bottom) {
		return paginateSegments(buildSegments(page, chapterTitle), bottom - top).size();
	}

	/** Renders one physical page of {@code page} at column {@code x}. */
	private void renderEntryPage(GuiGraphics gfx, BookDefinition.Page page, String chapterTitle,
	                             int x, int top, int bottom, int physIndex, int mouseX, int mouseY) {
		List<Seg> segs = buildSegments(page, chapterTitle);
		List<int[]> pages = paginateSegments(segs, bottom - top);
		if (physIndex < 0 || physIndex >= pages.size()) return;
		int[] r = pages.get(physIndex);
		int y = top;
		for (int i = r[0]; i < r[1]; i++) {
			Seg s = segs.get(i);
			drawSeg(gfx, s, x, y, mouseX, mouseY);
			y += s.height;
		}
	}

	private void drawSeg(GuiGraphics gfx, Seg s, int x, int y, int mouseX, int mouseY) {
		if (s.kind == K_TEXT || s.kind == K_HEADING) {
			if (s.rich != null) {
				gfx.drawString(font, RichText.toComponent(s.rich, BookTheme.INK), x, y, BookTheme.INK, false);
			} else {
				String pre = (s.bold ? "\u00A7l" : "") + BookTheme.activePrefix(s.src, s.srcStart);//Heading's color/format is applied
				gfx.drawString(font, pre + s.text, x, y, s.color, false);
			}
		} else if (s.kind == K_ITEM) {
			ItemStack stack = BookContent.itemStack(s.value);
			gfx.renderItem(stack, x, y);
			gfx.renderItemDecorations(font, stack, x, y);
			if (!stack.isEmpty() && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16)
				hoverStack = stack;
		} else if (s.kind == K_RECIPE) {
			ItemStack hovered = RecipeRenderer.renderHover(gfx, font, Minecraft.getInstance().level,
					s.value, x, y, mouseX, mouseY);
			if (hovered != null) hoverStack = hovered;
		} else if (s.kind == K_IMAGE) {
			BookImageStore.Entry entry = BookImageStore.resolve(s.value, projectName, namespace);
			if (entry == null) {
				gfx.fill(x, y, x + BookTheme.CONTENT_W, y + 16, 0x33000000);
				gfx.drawString(font, Component.literal("Image not found"), x + 4, y + 4, 0xFF7A1F1F, false);
				gfx.drawString(font, Component.literal(s.value == null ? "" : s.value),
						x + 4, y + 16, BookTheme.INK_SOFT, false);
			} else {
				int[] wh = fit(entry);
				int dx = x + (BookTheme.CONTENT_W - wh[0]) / 2;//Centered on the column
				gfx.blit(entry.texture, dx, y, wh[0], wh[1], 0.0F, 0.0F, entry.width, entry.height,
						entry.width, entry.height);
			}
		} else if (s.kind == K_MULTIBLOCK) {
			BookMultiblock.Parsed mb = BookMultiblock.parse(s.block);
			if (mb == null) {
				gfx.fill(x, y, x + BookTheme.CONTENT_W, y + 16, 0x33000000);
				gfx.drawString(font, Component.literal("Empty multiblock"), x + 4, y + 4, BookTheme.INK_SOFT, false);
			} else {
				MultiblockRenderer.render(gfx, mb, x, y, BookTheme.CONTENT_W, s.height - 10);
				// A click toggles its projection in the world.
				String hint = MultiblockGhost.isActive(ghostKey(s.block)) ? "Click to hide" : "Click to project";
				gfx.drawCenteredString(font, Component.literal(hint).withStyle(ChatFormatting.ITALIC),
						x + 58, y + s.height - 9, BookTheme.INK_SOFT);
			}
		} else if (s.kind == K_ENTITY) {
			if (!BookEntityRenderer.render(gfx, s.value, x, y, BookTheme.CONTENT_W, s.height)) {
				gfx.fill(x, y, x + BookTheme.CONTENT_W, y + 16, 0x33000000);
				gfx.drawString(font, Component.literal("Entity not found"),
						x + 4, y + 4, 0xFF7A1F1F, false);
				gfx.drawString(font, Component.literal(s.value == null ? "" : s.value),
						x + 4, y + 16, BookTheme.INK_SOFT, false);
			} else if (mouseX >= x && mouseX < x + BookTheme.CONTENT_W
					&& mouseY >= y && mouseY < y + s.height) {
				// The tooltip is drawn after super.render(), so only record it here.
				Entity entity = BookEntityRenderer.resolve(s.value);
				if (entity != null) hoverText = entity.getType().getDescription();
			}
		}
	}

	/** Cycles through an ingredient's matching items, one per second. */
	private void renderIngredientSlot(GuiGraphics gfx, Ingredient ingredient, int x, int y) {
		ItemStack[] stacks = ingredient.getItems();
		if (stacks.length == 0) { renderStackSlot(gfx, ItemStack.EMPTY, x, y); return; }
		// This steps through the matching items once per wall-clock second, using the number of
		// matches as the period.
		int idx = (int) ((System.currentTimeMillis() / 1000L) % stacks.length);
		renderStackSlot(gfx, stacks[idx], x, y);
	}

	private void renderStackSlot(GuiGraphics gfx, ItemStack stack, int x, int y) {
		gfx.fill(x - 1, y - 1, x + 17, y + 17, 0x33000000);
		if (stack == null || stack.isEmpty()) return;
		gfx.renderItem(stack, x, y);
		gfx.renderItemDecorations(font, stack, x, y);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (book == null) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		BookTheme.Layout l = layout();
		int rows = listRows(l);
		int total = -1;
		if (mode == MODE_SEARCH) {//Hits fill both columns
			rows = searchCapacity(l);
			total = searchHits.size();
		} else if (mode == MODE_BOOKMARKS) {
			total = BookReadState.bookmarks(stateKey()).size();
		} else if (!index() && mode == MODE_CONTENTS && single() && hasLanding()) {
			rows = contentsRows(l);//The contents list on single-page books.
			total = book.chapters.size();
		} else if (index()) {
			if (selChapter < 0) total = book.chapters.size();
			else {
				total = book.chapters.get(selChapter).pages.size();
				// This must match rowsLeft in buildIndex, or the last entry becomes unreachable or
				// the list scrolls past its end.
				rows = Math.max(1, rows - 1);//First row holds the back link
			}
		} else if (mode == MODE_CONTENTS) { total = book.chapters.size(); }
		else if (mode == MODE_ENTRIES) {
			BookDefinition.Chapter ch = book.chapters.get(selChapter);
			total = ch.pages.size();
			rows = entriesRows(l, ch);
		}
		// A list that fits needs no scrolling, so the event passes on to the default handling.
		if (total > rows) {
			// Each scroll notch moves one row. The result is clamped to the range 0 to total -
			// rows.
			int next = listScroll - (int) Math.signum(scrollY);
			next = Math.max(0, Math.min(total - rows, next));
			if (next != listScroll) { listScroll = next; rebuild(); }
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Enter opens the top result while searching.
		if (mode == MODE_SEARCH && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !this.searchHits.isEmpty()) {
			int[] h = this.searchHits.get(0);
			openHit(h[0], h[1]);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/** Translucent dark scrim behind the book. */
	@Override
	public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		gfx.fill(0, 0, this.width, this.height, 0x50000000);
	}

	/** Lets the world keep simulating while the book is open. */
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
