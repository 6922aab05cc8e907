/*
 * Keeps operation strings in a list used as a stack; undo pops and returns the most recent, or
 * null when nothing is left.
 */
package com.mirelia.android.cutecut.aveditor;

import java.util.ArrayList;

public class UndoManager {

    private ArrayList<String> undoList;

    UndoManager()
    {
        undoList = new ArrayList<>(8);
    }

    void addUndo(String operation)
    {
        undoList.add(operation);
    }

    boolean canUndo()
    {
        return undoList.size() > 0;
    }

    int undoCount()
    {
        return undoList.size();
    }

    void resetUndo()
    {
        undoList.clear();
    }

    /**
     * Reads the last entry before removing it; resetUndo discards all entries at once.
     */
    String undo()
    {
        String result = null;
        if(undoList.size() > 0)
        {
            result = undoList.get(undoList.size() - 1);
            undoList.remove(undoList.size() - 1);
        }
        return result;
    }
}
