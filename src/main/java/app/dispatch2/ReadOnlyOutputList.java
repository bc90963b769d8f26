/*
 * Read-only List view over a given item list, tied to a request source and an optional request
 * code. Reads go to the wrapped list, and the mutating List methods overridden here throw
 * UnsupportedOperationException. The chunk is computed lazily through a ProxyCall. Output
 * conversion builds the string forms directly and uses JsonWriter, CsvWriter or BundleOutput for
 * the matching types, each filled by ClientFactory.writeChunkList. Any other type goes to
 * ClientSupport.convertOutput.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import app.ipc.RequestInfo;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Lazy;
import client.internal.ClientSupport;
import client.internal.ProxyCall;
import kotlin.jvm.internal.markers.KMappedMarker;
import factory.ClientFactory;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import runtime.Objects2;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.UnaryOperator;

public final class ReadOnlyOutputList implements ChunkedList, List, ResultMapper, KMappedMarker {
   public final List items;
   public final RequestInfo source;
   public final Long requestCode;
   public final String requestId;
   public final Object chunkHolder;

   /**
    * source must be non-null, because its name is read here once and kept as the request id.
    */
   public ReadOnlyOutputList(RequestInfo source, Long requestCode, List items) {
      this.source = source;
      this.requestCode = requestCode;
      this.items = items;
      this.requestId = source.getName();
      ProxyCall chunkFactory = new ProxyCall(11, this);
      // With PUBLICATION mode, concurrent first calls to getChunk may each run the factory, but
      // only one result is published and returned from then on.
      this.chunkHolder = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, chunkFactory);
   }

   @Override
   public final OutputBuilder mapResult(OutputBuilder builder, Integer limit) {
      ClientFactory.writeChunkList(builder, this);
      return builder;
   }

   @Override
   public final void clear() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   /**
    * Objects that are not Lists are never equal. Otherwise the wrapped list and the other object
    * are compared by Objects2.areEqual, which is consistent with hashCode using the wrapped list.
    */
   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof List)) {
         return false;
      }
      if (this == other) {
         return true;
      }
      if (other instanceof ChunkedList) {
         ChunkedList list = (ChunkedList)other;
      }
      return Objects2.areEqual(this.items, other);
   }

   /**
    * Iterators, list iterators and subList come straight from the wrapped list, so what they allow
    * follows that list rather than this class.
    */
   @Override
   public final Iterator iterator() {
      return this.items.iterator();
   }

   @Override
   public final int size() {
      return this.items.size();
   }

   @Override
   public final Object[] toArray() {
      // Both toArray forms are built by Objects2 helpers from this list.
      return Objects2.toArray(this);
   }

   @Override
   public final boolean add(Object element) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final void add(int index, Object element) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean addAll(int index, Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean addAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean contains(Object element) {
      return this.items.contains(element);
   }

   @Override
   public final boolean containsAll(Collection elements) {
      return this.items.containsAll(elements);
   }

   @Override
   public final Object get(int index) {
      return this.items.get(index);
   }

   @Override
   public final ChunkedList.Chunk getChunk() {
      return (ChunkedList.Chunk)((Lazy)this.chunkHolder).getValue();
   }

   @Override
   public final Long getRequestCode() {
      return this.requestCode;
   }

   @Override
   public final String getRequestId() {
      return this.requestId;
   }

   @Override
   public final int hashCode() {
      return this.items.hashCode();
   }

   @Override
   public final int indexOf(Object element) {
      return this.items.indexOf(element);
   }

   @Override
   public final boolean isEmpty() {
      return this.items.isEmpty();
   }

   /**
    * An empty list is immutable. A single element makes it mutable only if that element is an
    * Output that is not immutable. With two or more elements, the scan runs only when the first
    * element is an Output. It then skips non-Output elements and stops at the first mutable
    * Output, so [immutable Output, "x", mutable Output] gives false while ["x", mutable Output]
    * gives true.
    */
   @Override
   public final boolean immutable() {
      List items = this.items;
      int size = items.size();
      if (size != 0) {
         Output output = null;
         Object found = null;
         if (size != 1) {
            if (items.get(0) instanceof Output) {
               for (Object item : items) {
                  Output candidate;
                  if (item instanceof Output) {
                     candidate = (Output)item;
                  } else {
                     candidate = null;
                  }

                  if (candidate != null && !candidate.immutable()) {
                     found = item;
                     break;
                  }
               }

               return found == null;
            }

            return true;
         }

         Object first = items.get(0);
         if (first instanceof Output) {
            output = (Output)first;
            found = output;
         }

         return found == null || output.immutable();
      }

      return true;
   }

   @Override
   public final int lastIndexOf(Object element) {
      return this.items.lastIndexOf(element);
   }

   @Override
   public final ListIterator listIterator() {
      return this.items.listIterator();
   }

   @Override
   public final ListIterator listIterator(int index) {
      return this.items.listIterator(index);
   }

   @Override
   public final Object remove(int index) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean remove(Object element) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean removeAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final void replaceAll(UnaryOperator operator) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean retainAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final Object set(int index, Object element) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final void sort(Comparator comparator) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final List subList(int fromIndex, int toIndex) {
      return this.items.subList(fromIndex, toIndex);
   }

   @Override
   public final Object[] toArray(Object[] array) {
      return Objects2.toTypedArray(this, array);
   }

   /**
    * The type is first resolved through OutputUtil.delegate, and the checks below compare that
    * delegate. limit reaches only CsvWriter and the fallback, while offset and prefix reach only
    * the fallback.
    */
   @Override
   public final Object toOutput(OutputType type, Integer limit, Integer offset, String prefix) {
      OutputType delegate = OutputUtil.delegate(type);
      boolean plain = Objects2.areEqual(delegate, OutputTypes.STRING);
      List items = this.items;
      if (plain) {
         // STRING gives the same text as toString, for example "name=[a, b]", and SHORT_STRING
         // gives only "[a, b]".
         return this.source.getName() + "=" + items;
      }
      if (Objects2.areEqual(delegate, OutputTypes.SHORT_STRING)) {
         return items.toString();
      }
      if (Objects2.areEqual(delegate, OutputTypes.JSON)) {
         OutputBuilder builder = new JsonWriter(2, type);
         ClientFactory.writeChunkList(builder, this);
         return (String)builder.build();
      }
      if (Objects2.areEqual(delegate, OutputTypes.CSV)) {
         OutputBuilder builder = new CsvWriter(type, limit, 12);
         ClientFactory.writeChunkList(builder, this);
         return (String)builder.build();
      }
      if (Objects2.areEqual(delegate, OutputTypes.BUNDLE)) {
         OutputBuilder builder = new BundleOutput(2, type);
         ClientFactory.writeChunkList(builder, this);
         return (PersistableBundle)builder.build();
      }
      return ClientSupport.convertOutput(type, this, limit, offset, prefix);
   }

   @Override
   public final String toString() {
      return this.source.getName() + "=" + this.items;
   }
}
