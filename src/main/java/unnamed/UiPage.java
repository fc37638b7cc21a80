/*
 * Reads a menu page from a UTF-8 text resource and draws it. The constructor reads one character
 * at a time, cuts lines at newlines, skips blank lines and lines starting with '#', and hands the
 * rest to parse. render draws every widget offset by the given origin, and findWidget looks one up
 * by name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu page read from a text resource: one widget a line, "name x y width height text". A
 * widget with a size is drawn as a button, one without as a label.
 */
public final class UiPage {
    public Widget[] widgets;

    public static final class Widget {
        public String name;
        public int x;
        public int y;
        public int width;
        public int height;
        public String text;
    }

    public UiPage(String path) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        Vector found = new Vector();
        // The loop stops only after handling c == -1, so a last line with no trailing newline
        // still becomes a widget; trim removes a '\r' left before '\n'.
        for (int c = reader.read(); ; c = reader.read()) {
            if (c == -1 || c == '\n') {
                String text = line.toString().trim();
                line.setLength(0);
                if (text.length() > 0 && text.charAt(0) != '#') {
                    found.addElement(parse(text));
                }
                if (c == -1) {
                    break;
                }
            } else {
                line.append((char) c);
            }
        }
        reader.close();
        this.widgets = new Widget[found.size()];
        found.copyInto(this.widgets);
    }

    /**
     * The first five fields end at single spaces and the text is the whole remainder, so "ok 10 20
     * 60 24 Start game" gives text "Start game". With fewer than five spaces substring throws, and
     * a doubled space leaves an empty field that parseInt rejects.
     */
    private static Widget parse(String text) {
        Widget widget = new Widget();
        String[] fields = new String[6];
        int start = 0;
        for (int i = 0; i < 5; ++i) {
            int end = text.indexOf(' ', start);
            fields[i] = text.substring(start, end);
            start = end + 1;
        }
        fields[5] = text.substring(start);
        widget.name = fields[0];
        widget.x = Integer.parseInt(fields[1]);
        widget.y = Integer.parseInt(fields[2]);
        widget.width = Integer.parseInt(fields[3]);
        widget.height = Integer.parseInt(fields[4]);
        widget.text = fields[5];
        return widget;
    }

    public final void render(Graphics g, int x, int y) {
        for (int i = 0; i < this.widgets.length; ++i) {
            Widget widget = this.widgets[i];
            if (widget.width > 0) {
                g.setColor(0x5a2d0c);
                g.fillRoundRect(x + widget.x, y + widget.y, widget.width, widget.height, 10, 10);
                g.setColor(0xf0d080);
                g.drawRoundRect(x + widget.x, y + widget.y, widget.width, widget.height, 10, 10);
                // Anchor 17 is TOP|HCENTER: the text is centred across the button and lowered by
                // half the space left under one font height.
                g.drawString(widget.text, x + widget.x + widget.width / 2, y + widget.y + (widget.height - g.getFont().getHeight()) / 2, 17);
            } else {
                g.setColor(0xffffff);
                // Anchor 20 is TOP|LEFT, and the text sits one font height plus 2 pixels above y,
                // so y marks the label's bottom.
                g.drawString(widget.text, x + widget.x, y + widget.y - g.getFont().getHeight() - 2, 20);
            }
        }
    }

    /**
     * The first widget with the name wins; no match gives null.
     */
    public final Widget findWidget(String name) {
        for (int i = 0; i < this.widgets.length; ++i) {
            if (this.widgets[i].name.equals(name)) {
                return this.widgets[i];
            }
        }
        return null;
    }
}
