// Stand-in for Minecraft's NonNullList: a list that refuses nulls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Objects;

public class NonNullList<E> extends ArrayList<E> {
    @Override
    public boolean add(E e) {
        // Only this add rejects null; Minecraft's NonNullList also rejects null in set.
        return super.add(Objects.requireNonNull(e));
    }
}
