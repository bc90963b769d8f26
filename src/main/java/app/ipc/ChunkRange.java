/*
 * Describes a span from start to end within a numbered chunk, where the end may be left open and
 * flags mark the range as capped or last. Capping forces last. The constructor rejects a start
 * past the end, and getSize and getLimit derive counts from the bounds.
 */
package app.ipc;

import java.util.Objects;

public class ChunkRange
{
   public final int chunk;
   public final int start;
   public final int end;
   public final boolean capped;
   public final boolean last;
   public final Integer explicitEnd;
   public final int rank;
   public final boolean forward;

   public ChunkRange(int chunk, int start, Integer explicitEnd, boolean capped, boolean last, int rank, boolean forward)
   {
      this.chunk = chunk;
      this.start = start;
      this.explicitEnd = explicitEnd;
      // With no explicit end, end collapses to start, so getSize is zero while getLimit reports
      // Integer.MAX_VALUE.
      this.end = explicitEnd != null ? explicitEnd : start;
      // A capped range is always last; for example, capped=true with last=false stores last=true.
      this.last = last || capped;
      this.capped = capped;
      this.rank = rank;
      this.forward = forward;
      if (start <= end)
         return;
      throw new IllegalArgumentException(start + " > " + explicitEnd);
   }

   public final int signedChunk()
   {
      // Direction is folded into the sign: chunk 3 going backward gives -3.
      return forward ? chunk : -chunk;
   }

   public final boolean getCapped()
   {
      return capped;
   }

   public final int getChunk()
   {
      return chunk;
   }

   public final int getEnd()
   {
      return end;
   }

   public final boolean getLast()
   {
      return last;
   }

   public final int getSize()
   {
      return end - start;
   }

   public final int getStart()
   {
      return start;
   }

   /** The most items a list of this range may hold: its size, unbounded while the end is open. */
   public final int getLimit()
   {
      return explicitEnd != null ? end - start : Integer.MAX_VALUE;
   }

   public final String toString()
   {
      // For example, chunk 2, start 0, no explicit end and not last renders "(2=[0,?[)"; a capped
      // range ends with "*[" instead.
      String lp = start == 0 ? "[" : "]";
      Object endText = explicitEnd != null ? explicitEnd : "?";
      String rp = capped ? "*[" : !last ? "[" : "]";
      return "(" + chunk + "=" + lp + start + "," + endText + rp + ")";
   }

   public final int hashCode()
   {
      return Objects.hash(chunk, start, end, capped, last);
   }

   public final boolean equals(Object obj)
   {
      if (!(obj instanceof ChunkRange))
         return false;
      if (this == obj)
         return true;
      ChunkRange o = (ChunkRange)obj;
      return chunk == o.chunk && start == o.start && end == o.end && last == o.last && capped == o.capped && forward == o.forward;
   }
}
