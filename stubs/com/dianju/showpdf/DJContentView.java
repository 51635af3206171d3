// Stand-in for com.dianju.showpdf.DJContentView, the view of the Dianju PDF/seal SDK (proprietary,
// on no public registry). A plain stand-in with no renderer behind it: it keeps the document's
// path and bytes (page count read from the PDF's page objects), the named nodes and what is
// written into them, the pen strokes, and the seals placed, draws the strokes and seals of the
// current page, answers the calls from what it keeps, and saves the document's bytes followed by
// the record of that signing. getLicOnline is the SDK's licence-server call: it always
// refuses, so the app runs as it does without a licence.
package com.dianju.showpdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.apache.http.client.ClientProtocolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DJContentView extends View {

    /** Action 4: the pen writes on the page. */
    private static final int ACTION_WRITE = 4;
    /** Note types that insertNote adds to a node as a space and as a line break. */
    private static final int NOTE_SPACE = 7;
    private static final int NOTE_LINE_BREAK = 8;
    /** Message sent to the handler when the pen rests on the writing pad. */
    private static final int MSG_WRITTEN = 1;
    /** Message sent to the handler once a seal is placed. */
    private static final int MSG_SEAL_PLACED = 10001;
    private static final long WRITE_PAUSE_MS = 1000;

    /** The node the node calls work on; set by activeNode and activeTextNode. */
    public String currNodeName;

    private final boolean writingPad;
    private final int padWidth;
    private final int padHeight;
    private String filePath;
    /** The bytes of the open document, as read when it was opened. */
    private byte[] document;
    private int pageCount;
    private int currPage;
    private int currAction;
    private String loginId;
    private Handler handler;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Seal> seals = new ArrayList<Seal>();
    private Seal pendingSeal;
    private List<String> editNodes = new ArrayList<String>();
    private EditText editTextNote;
    private final Rect luruText = new Rect();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke drawing;

    private static class Node {
        int type;
        int page;
        int x, y, w, h;
        final List<String> content = new ArrayList<String>();
        final List<String> props = new ArrayList<String>();
    }

    private static class Stroke {
        int page;
        final Path path = new Path();
        final StringBuilder points = new StringBuilder();
        float width;
        int color;
    }

    private static class Seal {
        String name;
        String selPath;
        String pfxPath;
        int type;
        int page;
        float x, y;
    }

    public DJContentView(Context context) {
        this(context, false, 0, 0, 0);
    }

    /** A writing pad of the given size: what is written is handed over through getNodes. */
    public DJContentView(Context context, boolean writingPad, int width, int height, int flag) {
        super(context);
        this.writingPad = writingPad;
        this.padWidth = width;
        this.padHeight = height;
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setColor(Color.BLACK);
        pen.setStrokeWidth(3);
    }

    public String getLicOnline(String url, String userId) throws ClientProtocolException, IOException {
        return "refused";
    }

    public int login(String loginId, int type, String password) {
        this.loginId = loginId;
        return loginId == null || loginId.length() == 0 ? 0 : 1;
    }

    public void setMyhandler(Handler handler) {
        this.handler = handler;
    }

    public void openFile(String path) {
        open(path);
    }

    public void openTempFile(String path) {
        open(path);
    }

    private void open(String path) {
        filePath = path;
        nodes.clear();
        strokes.clear();
        seals.clear();
        currPage = 0;
        document = read(new File(path));
        pageCount = document == null ? 0 : countPages(document);
        invalidate();
    }

    /** The bytes of the file, or null when it can't be read. */
    private static byte[] read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return read == data.length ? data : Arrays.copyOf(data, read);
        } catch (IOException e) {
            return null;
        }
    }

    /** Counts the "/Type /Page" objects of a PDF; a file without any is one page. */
    private static int countPages(byte[] data) {
        String text;
        try {
            text = new String(data, "ISO-8859-1").replace("/Type /Page", "/Type/Page");
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        int count = 0;
        for (int i = text.indexOf("/Type/Page"); i >= 0; i = text.indexOf("/Type/Page", i + 1)) {
            int next = i + "/Type/Page".length();
            if (next >= text.length() || text.charAt(next) != 's') {
                count++;
            }
        }
        return Math.max(1, count);
    }

    /**
     * Saves the document as it was opened, followed by the record of what was done on it (the
     * getNodes text), to path, or in place when path is empty. Saving again writes the same file.
     */
    public void saveFile(String path) {
        if (document == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(path == null || path.length() == 0 ? filePath : path);
            out.write(document);
            out.write(getNodes().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Lets go of what the view holds for drawing; the document itself can still be saved. */
    public void disposeResource() {
        strokes.clear();
        drawing = null;
        pendingSeal = null;
        if (handler != null) {
            handler.removeMessages(MSG_WRITTEN);
        }
        handler = null;
    }

    public void freshPDF() {
        invalidate();
    }

    public void setScreeanChange(boolean changed) {
        if (changed) {
            requestLayout();
            invalidate();
        }
    }

    /** Setting values, node properties (":PROP:..."), the text of a node, or "" for a seal node: removes it. */
    public int setValue(String key, String value) {
        Seal last = seals.isEmpty() ? null : seals.get(seals.size() - 1);
        if (value != null && value.startsWith(":PROP:")) {
            node(key).props.add(value);
        } else if (last != null && last.name.equals(key) && (value == null || value.length() == 0)) {
            seals.remove(last);
        } else if (nodes.containsKey(key)) {
            Node node = nodes.get(key);
            node.content.clear();
            if (value != null && value.length() > 0) {
                node.content.add(value);
            }
        } else {
            settings.put(key, value);
        }
        invalidate();
        return 1;
    }

    /**
     * The nodes of the document, one "name=content" line each, then the strokes and seals. A
     * writing pad answers with its strokes only. Without a document: "error".
     */
    public String getNodes() {
        StringBuilder out = new StringBuilder();
        if (writingPad) {
            appendStrokes(out);
            return out.toString();
        }
        if (filePath == null) {
            return "error: no document";
        }
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            out.append(e.getKey()).append('=');
            for (String part : e.getValue().content) {
                out.append(part);
            }
            out.append('\n');
        }
        if (!strokes.isEmpty()) {
            out.append("strokes=");
            appendStrokes(out);
            out.append('\n');
        }
        for (Seal seal : seals) {
            out.append("seal=").append(seal.selPath).append('@').append(seal.page).append(',')
                    .append((int) seal.x).append(',').append((int) seal.y).append('\n');
        }
        return out.toString();
    }

    private void appendStrokes(StringBuilder out) {
        for (int i = 0; i < strokes.size(); i++) {
            if (i > 0) {
                out.append(';');
            }
            out.append(strokes.get(i).page).append(':').append(strokes.get(i).points);
        }
    }

    /** Undoes the last stroke, or all of them. */
    public void undoAll(boolean all) {
        if (all) {
            strokes.clear();
        } else if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
        }
        invalidate();
    }

    public void setPenProp(int width, int color) {
        setPenAttr(width, color);
    }

    /** The colour is taken as RGB and drawn opaque. */
    public void setPenAttr(int width, int color) {
        pen.setStrokeWidth(width);
        pen.setColor(color | 0xFF000000);
    }

    public int getCurrAction() {
        return currAction;
    }

    public void setCurrAction(int action) {
        currAction = action;
    }

    /** The seal is placed where the form is tapped next. */
    public void addSeal(String selPath, String pfxPath, String password, int type) {
        Seal seal = new Seal();
        seal.selPath = selPath;
        seal.pfxPath = pfxPath;
        seal.type = type;
        pendingSeal = seal;
    }

    /** Adds a node, or adds a space (type 7) or a line break (type 8) to an existing one. */
    public void insertNote(String name, int type, int page, int x, int y, int w, int h) {
        Node node = nodes.get(name);
        if (node != null && type == NOTE_SPACE) {
            node.content.add(" ");
        } else if (node != null && type == NOTE_LINE_BREAK) {
            node.content.add("\n");
        } else {
            node = node(name);
            node.type = type;
            node.page = page;
            node.x = x;
            node.y = y;
            node.w = w;
            node.h = h;
        }
        invalidate();
    }

    /** Takes back the last thing written into the node. */
    public void delNodeText(String name) {
        Node node = nodes.get(name);
        if (node != null && !node.content.isEmpty()) {
            node.content.remove(node.content.size() - 1);
            invalidate();
        }
    }

    public void activeNode(String name) {
        node(name);
        currNodeName = name;
    }

    public void activeTextNode(String name) {
        node(name);
        currNodeName = name;
    }

    /** Adds what a writing pad handed over (its getNodes) to the named node. */
    public void pasteNodesToArea(String name, String written) {
        node(name).content.add(written);
        invalidate();
    }

    public void setEditNodes(List<String> names) {
        editNodes = names;
    }

    public void setEditTextNote(EditText editText) {
        editTextNote = editText;
    }

    /** The view point as a page point: the page is shown unscaled from the view's top left. */
    public int[] getPageXY(int x, int y) {
        return new int[] { x, y };
    }

    /** Where text is to be entered: the point last tapped on the form. */
    public Rect getLuruText() {
        return luruText;
    }

    public int getCurrPage() {
        return currPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void changePage(int delta) {
        currPage = Math.max(0, Math.min(pageCount - 1, currPage + delta));
        invalidate();
    }

    private Node node(String name) {
        Node node = nodes.get(name);
        if (node == null) {
            node = new Node();
            nodes.put(name, node);
        }
        return node;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (writingPad) {
            setMeasuredDimension(resolveSize(padWidth, widthMeasureSpec),
                    resolveSize(padHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (pendingSeal != null && !writingPad) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                pendingSeal.page = currPage;
                pendingSeal.x = x;
                pendingSeal.y = y;
                seals.add(pendingSeal);
                // the placed seal is the current node, the one an undo clears
                currNodeName = pendingSeal.name = "Seal" + seals.size();
                pendingSeal = null;
                invalidate();
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SEAL_PLACED);
                }
            }
            return true;
        }
        if (writingPad || currAction == ACTION_WRITE) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (handler != null) {
                    handler.removeMessages(MSG_WRITTEN);
                }
                drawing = new Stroke();
                drawing.page = currPage;
                drawing.width = pen.getStrokeWidth();
                drawing.color = pen.getColor();
                drawing.path.moveTo(x, y);
                drawing.points.append((int) x).append(',').append((int) y);
                strokes.add(drawing);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing != null) {
                    drawing.path.lineTo(x, y);
                    drawing.points.append(' ').append((int) x).append(',').append((int) y);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = null;
                // A pad hands over what was written once the pen rests.
                if (writingPad && handler != null) {
                    handler.sendEmptyMessageDelayed(MSG_WRITTEN, WRITE_PAUSE_MS);
                }
                break;
            default:
                break;
            }
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            luruText.set((int) x, (int) y, (int) x, (int) y);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!writingPad) {
            canvas.drawColor(Color.WHITE);
            if (filePath != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GRAY);
                paint.setTextSize(12 * getResources().getDisplayMetrics().density);
                canvas.drawText(new File(filePath).getName() + "  " + (currPage + 1) + "/"
                        + pageCount, 10, paint.getTextSize() + 4, paint);
            }
        }
        Paint strokePaint = new Paint(pen);
        for (Stroke stroke : strokes) {
            if (stroke.page == currPage) {
                strokePaint.setStrokeWidth(stroke.width);
                strokePaint.setColor(stroke.color);
                canvas.drawPath(stroke.path, strokePaint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        float r = 40 * getResources().getDisplayMetrics().density;
        for (Seal seal : seals) {
            if (seal.page == currPage) {
                canvas.drawCircle(seal.x, seal.y, r, paint);
            }
        }
    }
}
