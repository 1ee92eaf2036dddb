package com.evtator.bookkit;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

/** A game started by the launcher in a folder, driven by the launcher's input lines. */
public final class GameSession {
    public final Main game;

    public GameSession(Path gameDir) {
        game = Main.start(gameDir);
    }

    public static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Hands each line to the launcher; returns all it showed. */
    public String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(game.handle(line));
        }
        return String.join("\n", out);
    }

    public <T extends Screen> T screen(Class<T> type) {
        return assertInstanceOf(type, game.minecraft().screen);
    }

    public String click(AbstractWidget w) {
        // Clicks the widget's centre: a widget at x 10 with width 21 is clicked at x 20.
        return run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2));
    }

    /** The widget labelled label on the same row as the first widget whose label starts with row. */
    public AbstractWidget onRowOf(String row, String label) {
        int y = widget(l -> l.startsWith(row), row).getY();
        // Only a widget at exactly the row widget's y counts.
        return widget(l -> l.equals(label), label + " beside " + row, y);
    }

    private AbstractWidget widget(java.util.function.Predicate<String> label, String what, int... y) {
        for (GuiEventListener l : game.minecraft().screen.children()) {
            // Formatting codes (§ and the next char) are stripped so coloured labels match plain
            // text; the first match in children order wins.
            if (l instanceof AbstractWidget w && label.test(w.getMessage().getString().replaceAll("§.", ""))
                    && (y.length == 0 || w.getY() == y[0])) {
                return w;
            }
        }
        throw new AssertionError("No widget " + what);
    }

    /** The n-th text field of the open screen. */
    public EditBox field(int n) {
        int i = 0;
        for (GuiEventListener l : game.minecraft().screen.children()) {
            // n is zero-based and counts text fields only.
            if (l instanceof EditBox box && i++ == n) {
                return box;
            }
        }
        throw new AssertionError("No field " + n);
    }

    /** Clicks the n-th text field, empties it and types the text. */
    public void type(int n, String text) {
        EditBox box = field(n);
        click(box);
        // The cursor goes to the end so each backspace deletes one char; the count is read before
        // any deleting starts.
        run("key end");
        for (int i = box.getValue().length(); i > 0; i--) {
            run("key backspace");
        }
        run("type " + text);
    }
}
