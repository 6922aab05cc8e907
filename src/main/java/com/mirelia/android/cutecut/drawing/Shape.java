/*
 * Base class for drawable shapes, holding an id, the shared canvas context and a listener. Its
 * draw and touch methods do nothing and are overridden by subclasses. Through the listener, a
 * shape asks its owner to back up, restore or discard a canvas image, and to redraw a rectangle.
 */
package com.mirelia.android.cutecut.drawing;

public class Shape {

    interface ShapeListener {
        /**
         * backup true saves the canvas image, and false restores it.
         */
        void shapeRequestBackupRestoreCanvasImage(Shape shape, boolean backup);
        void shapeRequestDiscardBackupCanvasImage(Shape shape);
        void shapeNeedDisplayInRect(Shape shape, float l, float t, float r, float b);
    }

    protected int id;
    protected CanvasContext context;
    protected ShapeListener listener;

    Shape(int id, CanvasContext context, ShapeListener listener) {
        this.id = id;
        this.context = context;
        this.listener = listener;
    }

    int getId() {
        return this.id;
    }

    void drawShape() {}

    void touchBeganAt(float x, float y) {

    }

    void touchMovedAt(float x, float y) {

    }

    void touchEndedAt(float x, float y) {

    }

    public void setListener(ShapeListener listener) {
        this.listener = listener;
    }
}
