package com.solsatra.android.GAND.GloftMOTR;

public final class ObjectList extends BaseList {

    public ObjectList() {
        // Passes 1 to BaseList; the byte constructor skips this and uses BaseList's
        // no-argument constructor.
        super(1);
    }

    /**
     * The byte argument is ignored and only selects this constructor.
     */
    public ObjectList(byte b) {
    }
}
