/*
 * Static helpers for dense linear algebra on double and float arrays, with each matrix stored as
 * an array of rows. Most methods allocate and return a new array and leave their inputs as they
 * are; invert instead overwrites its argument in place. Shapes are read from the outer length and
 * from the length of row 0, so other row lengths are not checked. Where dimensions are checked, a
 * mismatch throws RuntimeException or IllegalArgumentException, depending on the method.
 */
package com.welnemex.util;

import android.support.annotation.NonNull;

public class MatrixUtil {
    /**
     * Inverts a square matrix in place by Gauss-Jordan elimination with full pivoting. Rows and
     * columns are never moved during elimination: p and q hold the current row and column order,
     * every access goes through them, and the two passes at the end undo that order. For [[4]],
     * the pivot is 4, the cell becomes 0.25 and nothing else changes.
     */
    public static void invert(@NonNull double[][] a) { // matrix inversion
        double temp;
        int i, j, k, swap, swapColumn;
        int n = a.length;
        int[] p = new int[n];
        int[] q = new int[n];
        double[] b = new double[n];

        // check for 'square'
        if (a[0].length != n) {
            System.out.println("Error in Matrix.invert, inconsistent array sizes.");
        }

        // Starting p and q in identity order lets the first pivot search cover the whole matrix.
        for (i = 0; i < n; i++) {
            p[i] = i;
            q[i] = i; // initial pivots (no swaps)
        }

        for (k = 0; k < n; k++) {      // main loop, k = pivot row & column

            // First find pivot = largest element in remaining submatrix
            temp = a[p[k]][q[k]];
            swap = k;
            swapColumn = k;
            // Searching both rows and columns picks the entry of largest magnitude, which keeps
            // the reciprocal taken below as small as possible.
            for (i = k; i < n; i++) {
                for (j = k; j < n; j++) {
                    if (Math.abs(temp) < Math.abs(a[p[i]][q[j]])) {
                        temp = a[p[i]][q[j]];
                        swap = i;
                        swapColumn = j;
                    }
                }
            }

            // A near-zero pivot throws, leaving a partly overwritten.
            if (Math.abs(temp) < 1.0e-10) { // easier way to check singularity...
                throw new ArithmeticException("Matrix is singular !");
            }

            // Swapping entries of p and q moves the chosen pivot to position k of the order
            // without copying any row.
            int hold = p[swap];       // interchange row pointers
            p[swap] = p[k];
            p[k] = hold;

            hold = q[swapColumn];        // interchange column pointers
            q[swapColumn] = q[k];
            q[k] = hold;

            a[p[k]][q[k]] = 1.0 / temp;   // pivot mult reciprical

            for (j = 0; j < n; j++)    // pivot row multiplied by recip
            {
                // Uses the reciprocal just stored, so this step must come after the pivot cell is
                // replaced.
                if (j != k) a[p[k]][q[j]] *= a[p[k]][q[k]];
            }

            for (i = 0; i < n; i++)    // pivot column multiplied by Neg recip
            {
                if (k != i) {
                    for (j = 0; j < n; j++) {
                        // Eliminates the pivot column from every other row using the pivot row
                        // that was already scaled; the pivot column cell is skipped here because
                        // every j in this row still reads it.
                        if (k != j) a[p[i]][q[j]] -= a[p[i]][q[k]] * a[p[k]][q[j]];
                    }

                    // Must follow the inner loop, which needs the old value of this cell.
                    a[p[i]][q[k]] *= -a[p[k]][q[k]];
                }
            }
        }

        // Undoes the pivot order with b as scratch space: first each column's entry moves from row
        // p[j] to row q[j], then each row's entry moves from column q[j] to column p[j].
        for (i = 0; i < n; i++) {
            // shuffle pivot order here
            for (j = 0; j < n; j++) {
                b[q[j]] = a[p[j]][i];
            }

            for (j = 0; j < n; j++) {
                a[j][i] = b[j];
            }
        }

        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) {
                b[p[j]] = a[i][q[j]];  // shuffle col pointer
            }

            System.arraycopy(b, 0, a[i], 0, n); // return to array
        }
    }

    /**
     * Places B's columns to the right of A's, row by row, so a 2 x 1 and a 2 x 2 give a 2 x 3.
     * Only the row counts are compared, and each column count comes from row 0.
     */
    @NonNull
    public static double[][] concatColumns(@NonNull double[][] matrixA, @NonNull double[][] matrixB) {
        if (matrixA.length != matrixB.length) {
            throw new IllegalArgumentException("A rows must equal B rows");
        }
        double[][] result = new double[matrixA.length][matrixA[0].length + matrixB[0].length];

        for (int i = 0; i < matrixA.length; i++) {
            int j;

            for (j = 0; j < matrixA[0].length; j++) {
                result[i][j] = matrixA[i][j];
            }
            for (int k = 0; k < matrixB[0].length; k++) {
                // j continues from where A's columns ended, so B's column k lands in result column
                // A-width + k.
                result[i][j] = matrixB[i][k];
                j++;
            }
        }
        return result;
    }

    /**
     * Sums the products of matching entries; two empty vectors give 0.0.
     */
    public static double dot(@NonNull double[] a, @NonNull double[] b) {
        if (a.length != b.length) {
            throw new RuntimeException("Illegal vector dimensions.");
        }

        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }

        return sum;
    }

    /**
     * Needs at least one element, since row[0] seeds the result; NaN entries never win a
     * comparison, so a NaN is returned only when it comes first.
     */
    public static double max(double[] row) {
        double max = row[0];
        for (double e : row) {
            if (max < e) {
                max = e;
            }
        }

        return max;
    }

    /**
     * Entries come from Math.random, so each lies in [0, 1).
     */
    @NonNull
    public static double[][] randomMatrix(int rows, int columns) {
        double[][] randomMatrix = new double[rows][columns];

        for (int c = 0; c < rows; ++c) {
            for (int i = 0; i < columns; ++i) {
                randomMatrix[c][i] = Math.random();
            }
        }

        return randomMatrix;
    }

    /**
     * Each double is narrowed to float, which loses precision and turns values beyond the float
     * range into infinities.
     */
    public static float[] toFloats(@NonNull double[] matrix) {
        float[] ret = new float[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            ret[i] = (float) matrix[i];
        }

        return ret;
    }

    public static float[] multiplyFloatsElementwise(final float a[], final float b[]) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("a.length must equal to b.length");
        }

        float[] result = new float[a.length];

        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] * b[i];
        }

        return result;
    }

    /**
     * Multiplies an m x n matrix by a length-n column vector to give a length-m result; entry i is
     * the dot product of row i with the vector.
     */
    @NonNull
    public static double[] multiplyMatrixVector(@NonNull double[][] matrix, @NonNull double[] vector) {
        final int m = matrix.length;
        final int n = matrix[0].length;

        if (vector.length != n) {
            throw new RuntimeException("Illegal matrix dimensions.");
        }

        double[] result = new double[m];

        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                // Depends on the new array starting at zero, so each entry accumulates from 0.
                result[i] += matrix[i][j] * vector[j];
            }
        }

        return result;
    }

    /**
     * Treats the vector as a row on the left: a length-m vector times an m x n matrix gives length
     * n, where entry i sums vector[j] * matrix[j][i] down column i.
     */
    @NonNull
    public static double[] multiplyVectorMatrix(@NonNull double[] vector, @NonNull double[][] matrix) {
        final int m = matrix.length;
        final int n = matrix[0].length;

        if (vector.length != m) {
            throw new RuntimeException("Illegal matrix dimensions.");
        }

        double[] results = new double[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                results[i] += matrix[j][i] * vector[j];
            }
        }

        return results;
    }

    /**
     * Division uses double arithmetic, so a zero in b gives an infinity or NaN rather than an
     * exception.
     */
    public static double[] divideElementwise(@NonNull double[] a, double[] b) {
        if (a.length != b.length) {
            throw new RuntimeException("vector mismatched");
        }

        double[] results = new double[a.length];

        for (int i = 0; i < a.length; i++) {
            results[i] = a[i] / b[i];
        }

        return results;
    }

    public static double sum(double[] vector) {
        double e = 0.0;
        for (double v : vector) {
            e += v;
        }

        return e;
    }

    public static double[] multiplyElementwise(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("a.length must equal to b.length");
        }

        double[] results = new double[a.length];

        for (int i = 0; i < a.length; i++)
            results[i] = a[i] * b[i];

        return results;
    }

    /**
     * Standard product of an m x n and an n x p matrix in m * n * p steps; only a's column count
     * and b's row count are compared.
     */
    @NonNull
    public static double[][] multiplyMatrices(@NonNull double[][] a, @NonNull double[][] b) {
        final int m = a.length;
        final int n = a[0].length;
        final int o = b.length;
        final int p = b[0].length;

        if (o != n) {
            throw new RuntimeException("Illegal matrix dimensions.");
        }

        double[][] results = new double[m][p];

        for (int i = 0; i < m; i++) {
            for (int j = 0; j < p; j++) {
                for (int k = 0; k < n; k++) {
                    results[i][j] += a[i][k] * b[k][j];
                }
            }
        }

        return results;
    }

    /**
     * The shape comes from a and b is indexed without a check, so a smaller b throws
     * ArrayIndexOutOfBoundsException and extra entries in a larger b are ignored.
     */
    @NonNull
    public static double[][] matrixByAddingMatrices(@NonNull double[][] a, double[][] b) {
        double[][] result = new double[a.length][a[0].length];

        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++)
                result[i][j] = a[i][j] + b[i][j];

        return result;
    }

    /**
     * Copies row by row into new arrays, so a later change to either matrix does not reach the
     * other, and uneven row lengths are kept.
     */
    @NonNull
    public static double[][] copyMatrix(@NonNull double[][] A) {
        double[][] B = new double[A.length][];
        for (int i = 0; i < A.length; i++) {
            B[i] = new double[A[i].length];
            for (int j = 0; j < A[i].length; j++) {
                B[i][j] = A[i][j];
            }
        }
        return B;
    }

    /**
     * Follows the same shape rule as the addition above: a fixes the size and b is indexed without
     * a check.
     */
    @NonNull
    public static double[][] subtractMatrices(@NonNull double[][] a, double[][] b) {
        double[][] result = new double[a.length][a[0].length];

        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++)
                result[i][j] = a[i][j] - b[i][j];

        return result;
    }

    /**
     * Returns a new matrix with every entry multiplied by b; += on a fresh zero-filled row acts as
     * plain assignment, and the column loop runs to row 0's length.
     */
    @NonNull
    public static double[][] scaleMatrix(@NonNull double[][] A, double b) {
        final int m = A.length;
        final int n = A[0].length;

        double[][] B = new double[m][];

        for (int i = 0; i < m; i++) {
            B[i] = new double[A[i].length];
            for (int j = 0; j < n; j++) {
                B[i][j] += A[i][j] * b;
            }
        }

        return B;
    }

    /**
     * Returns an n x m result for an m x n input, sized from row 0.
     */
    @NonNull
    public static double[][] transpose(@NonNull double[][] matrix) {
        double[][] newMatrix = new double[matrix[0].length][matrix.length];
        for (int i = 0; i < matrix.length; i++)
            for (int j = 0; j < matrix[0].length; j++)
                newMatrix[j][i] = matrix[i][j];

        return newMatrix;
    }

    /**
     * Builds an n x n matrix with ones on the diagonal; Java zero-fills the rest, and n = 0 gives
     * an empty array.
     */
    @NonNull
    public static double[][] identity(int n) {
        double[][] result = new double[n][n];
        for (int i = 0; i < n; i++) {
            result[i][i] = 1.;
        }

        return result;
    }

    /**
     * Wraps the vector as a 1 x n matrix by copying its entries.
     */
    @NonNull
    public static double[][] toRow(@NonNull double[] vector) {
        double[][] matrix = new double[1][vector.length];
        for (int i = 0; i < vector.length; i++) {
            matrix[0][i] = vector[i];
        }
        return matrix;
    }

    /**
     * Builds an n x 1 matrix with one vector entry per row.
     */
    @NonNull
    public static double[][] toColumn(@NonNull double[] vector) {
        double[][] matrix = new double[vector.length][1];
        for (int i = 0; i < vector.length; i++) {
            matrix[i][0] = vector[i];
        }
        return matrix;
    }

    /*
     * Takes elements starting from (0, 0) to get specified number of rows and columns
     */
    @NonNull
    public static double[][] submatrix(@NonNull double[][] A, int rowsLength, int columnsLength) {
        // Throws when more rows or columns are requested than A has; the available width is taken
        // from row 0.
        if (A.length < rowsLength) {
            throw new IllegalArgumentException("rows must be greater than A.length");
        }
        if (A[0].length < columnsLength) {
            throw new IllegalArgumentException("columns must be greater than matrix A's column length");
        }

        double[][] B = new double[rowsLength][columnsLength];

        for (int i = 0; i < rowsLength; i++)
            System.arraycopy(A[i], 0, B[i], 0, columnsLength);

        return B;
    }

}
