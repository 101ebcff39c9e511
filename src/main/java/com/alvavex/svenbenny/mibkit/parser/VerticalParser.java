/*
 * Builds a Vertical in one SAX pass over vertical.xml. Only start tags are handled, so nesting is
 * tracked in fields: blocks points at the list of the slide or tower opened last, block at the
 * last block and slideShow at the last slideshow. Each child element joins whichever of these was
 * set last. Every block goes into vertical.blocks and into its slide's or the tower's list, and
 * openable and media blocks also go into their own maps.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.ModalType;
import com.alvavex.svenbenny.mibkit.model.Popup;
import com.alvavex.svenbenny.mibkit.model.PopupAnimation;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VisibilityMode;
import com.alvavex.svenbenny.mibkit.utils.DebugLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a vertical.xml into a Vertical. Positions and sizes are multiplied by the scale when
 * applyScale is set; media, html and image paths are relative to the issue folder (mibPath).
 */
public final class VerticalParser extends DefaultHandler {
    /**
     * Filled in place by startElement and returned as is by parse.
     */
    private final Vertical vertical = new Vertical();
    private final boolean applyScale;
    private final float scale;
    private final String mibPath;
    /**
     * Since end tags are not handled, each of these keeps pointing at the last element of its kind
     * until the next one starts.
     */
    private List<Block> blocks;
    private Block block;
    private SlideShowBlock slideShow;

    private VerticalParser(boolean applyScale, float scale, String mibPath) {
        this.applyScale = applyScale;
        this.scale = scale;
        this.mibPath = mibPath;
    }

    /**
     * @return the vertical, or null when the file is missing or can't be read
     * @throws SAXException when the XML is malformed
     */
    public static Vertical parse(String xmlPath, int orientation, boolean applyScale, float scale, String mibPath) throws SAXException {
        // A new handler per call gives each file empty state and a fresh Vertical.
        VerticalParser handler = new VerticalParser(applyScale, scale, mibPath);
        handler.vertical.orientation = orientation;
        try {
            // IOException (including a missing file) and parser setup failures return null.
            // SAXException and runtime exceptions thrown inside startElement, such as
            // NumberFormatException, reach the caller.
            SAXParserFactory.newInstance().newSAXParser().parse(new File(xmlPath), handler);
        } catch (IOException | ParserConfigurationException e) {
            DebugLog.error("VerticalParser", "Unable to read " + xmlPath, e);
            return null;
        }
        return handler.vertical;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Elements are matched by qName, the name as written in the file; unknown elements are
        // skipped.
        switch (qName) {
            case "vertical":
                vertical.name = attributes.getValue("name");
                String required = attributes.getValue("requiredOrientation");
                // Any other value, or no attribute, leaves requiredOrientation at 0.
                if ("portrait".equals(required)) {
                    vertical.requiredOrientation = Configuration.ORIENTATION_PORTRAIT;
                } else if ("landscape".equals(required)) {
                    vertical.requiredOrientation = Configuration.ORIENTATION_LANDSCAPE;
                }
                // parseBoolean is true only for "true" in any case, so a missing attribute means
                // false; the same holds for every boolean below.
                vertical.doubleTapTogglesTower = Boolean.parseBoolean(attributes.getValue("doubleTapTogglesTower"));
                String towerFade = attributes.getValue("towerFade");
                if (towerFade != null) {
                    vertical.towerFadeEnabled = true;
                    // For example, towerFade="0.5" sets fadeRange to 0.5; a value that is not a
                    // number throws NumberFormatException.
                    vertical.fadeRange = Float.parseFloat(towerFade);
                }
                String color = attributes.getValue("backgroundColor");
                if (color != null) {
                    // Color.parseColor accepts forms such as "#RRGGBB" and throws
                    // IllegalArgumentException on an unknown color. Without the attribute,
                    // backgroundColor stays 0.
                    vertical.backgroundColor = Color.parseColor(color);
                }
                break;
            case "deck":
                // hasDeck is set only here, so a vertical with no deck element has a null deck and
                // hasDeck false.
                vertical.hasDeck = true;
                vertical.deck = new Deck();
                break;
            case "slide":
                Slide slide = new Slide();
                slide.id = attributes.getValue("id");
                // Slides are added to vertical.deck, so a deck element must come before them.
                vertical.deck.slides.add(slide);
                // Blocks after this point go to this slide until another slide or the tower
                // starts.
                blocks = slide.blocks;
                break;
            case "tower":
                vertical.tower = new Tower();
                blocks = vertical.tower.blocks;
                break;
            case "block":
                block = new Block();
                block.id = attributes.getValue("id");
                // A missing coordinate or size counts as 0 before scaling.
                block.x = scaled(attributes.getValue("x"));
                block.y = scaled(attributes.getValue("y"));
                block.width = scaled(attributes.getValue("width"));
                block.height = scaled(attributes.getValue("height"));
                String popup = attributes.getValue("popup");
                if (popup != null) {
                    block.popup = new Popup();
                    // Any popup value but "modal" means INLINE; the attribute's presence alone
                    // makes the block openable.
                    block.popup.type = popup.equals("modal") ? ModalType.MODAL : ModalType.INLINE;
                    block.popup.group = attributes.getValue("group");
                    block.popup.visibleOnStart = Boolean.parseBoolean(attributes.getValue("visibleOnStart"));
                    String animation = attributes.getValue("animation");
                    if (animation != null && !animation.equals("none")) {
                        // For example, animation="flip" gives FLIP; a value that names no
                        // PopupAnimation throws IllegalArgumentException.
                        block.popup.animation = PopupAnimation.valueOf(animation.toUpperCase(Locale.US));
                    }
                    block.popup.triggerId = attributes.getValue("trigger");
                    // Blocks with the same id replace each other in the maps, the later one
                    // winning, while both stay in their slide's list.
                    vertical.openableBlocks.put(block.id, block);
                }
                // A slide or tower must be open, since blocks is null before either starts.
                blocks.add(block);
                vertical.blocks.put(block.id, block);
                break;
            case "media":
                MediaBlock media = new MediaBlock();
                media.id = attributes.getValue("id");
                media.mediaId = media.id;
                // type must be present and name a BlockType in any case; for example, "audio"
                // gives AUDIO.
                media.type = BlockType.valueOf(attributes.getValue("type").toUpperCase(Locale.US));
                // src must be present as well, because path calls matches on it.
                media.src = path(attributes.getValue("src"));
                String autoplay = attributes.getValue("autoplay");
                // Unknown or missing values leave autoplay at 0.
                if ("always".equals(autoplay)) {
                    media.autoplay = 1;
                } else if ("once-per-issue".equals(autoplay)) {
                    media.autoplay = MediaBlock.ONCE_PER_ISSUE;
                } else if ("once-per-vertical".equals(autoplay)) {
                    media.autoplay = MediaBlock.ONCE_PER_VERTICAL;
                }
                media.loop = Boolean.parseBoolean(attributes.getValue("loop"));
                media.playlist = Boolean.parseBoolean(attributes.getValue("playlist"));
                media.persistent = Boolean.parseBoolean(attributes.getValue("persistent"));
                media.stopOnToggle = Boolean.parseBoolean(attributes.getValue("stopOnToggle"));
                // Media, html, area and slideshow items join the last opened block in document
                // order. DeckPagerAdapter stacks their views in the same order.
                block.items.add(media);
                // The map points to the holding block, not to the MediaBlock.
                vertical.mediaBlocks.put(block.id, block);
                break;
            case "html":
                HtmlBlock html = new HtmlBlock();
                html.src = path(attributes.getValue("src"));
                block.items.add(html);
                break;
            case "area":
                ClickableAreaBlock area = new ClickableAreaBlock();
                area.identifier = attributes.getValue("identifier");
                // Only the exact value "visible" shows the area; anything else, or no value, hides
                // it.
                area.visibility = "visible".equals(attributes.getValue("visibility")) ? VisibilityMode.Visible : VisibilityMode.Hidden;
                area.url = attributes.getValue("url");
                block.items.add(area);
                break;
            case "slideshow":
                slideShow = new SlideShowBlock();
                slideShow.autoPlay = Boolean.parseBoolean(attributes.getValue("autoplay"));
                String interval = attributes.getValue("interval");
                if (interval != null) {
                    // interval is read as whole milliseconds; a value that is not a number throws
                    // NumberFormatException.
                    slideShow.interval = Integer.parseInt(interval);
                }
                block.items.add(slideShow);
                break;
            case "image":
                // Images go to the slideshow opened last, even if another block has started since.
                slideShow.images.add(path(attributes.getValue("src")));
                break;
            default:
                break;
        }
    }

    private int scaled(String value) {
        // For example, with applyScale and scale 1.5, x="101" gives (int) 151.5 = 151, because the
        // cast truncates. A value such as "10.5" throws NumberFormatException.
        int number = value == null ? 0 : Integer.parseInt(value);
        return applyScale ? (int) (number * scale) : number;
    }

    /**
     * An http(s) url as it is, else the file uri of the issue's file.
     */
    private String path(String src) {
        return src.matches("(?i)https?://.*") ? src : Uri.fromFile(new File(mibPath, src)).toString();
    }
}
