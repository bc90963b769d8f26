// Stand-in for ConstraintLayout's SolverVariable (its goal strength vector) under the shrunk name
// solver.SolverRow (not served by the registries here).
package solver;

public class SolverRow {

    /** The strength of the variable in each of the nine strength levels. */
    public final float[] values = new float[9];
}
