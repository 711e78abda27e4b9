package com.selsator.basicstats.libs.mariadb.jdbc.plugin.authentication.standard.ed25519.math;

/**
 * Interface for common scalar operations used in cryptographic schemes.
 */
public interface ScalarOps {

    /**
     * Reduce the given scalar s.t. it is encoded in the canonical reduced representation.
     * @param s a little-endian byte encoded scalar
     * @return 32-byte little-endian encoded scalar
     */
    byte[] reduce(byte[] s);

    /**
     * Compute <tt>a*b+c</tt> where <tt>a</tt>, <tt>b</tt>, and <tt>c</tt> are scalars,
     * such that 0&le;<tt>a,b,c</tt>&le;<tt>l</tt>.
     * @param c 32-byte little-endian representation of c <tt>c</tt>
     * @param a 32-byte little-endian representation of a <tt>a</tt>
     * @param b 32-byte little-endian representation of b <tt>b</tt>
     * @return 32-byte little-endian representation of the result
     */
    byte[] multiplyAndAdd(byte[] c, byte[] a, byte[] b);
}
