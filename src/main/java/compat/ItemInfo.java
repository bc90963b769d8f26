package compat;

/**
 * Stands in for AndroidX RecyclerView's ItemAnimator.ItemHolderInfo: what the item animator
 * recorded of an item before or after a layout.
 */
public class ItemInfo {
}
