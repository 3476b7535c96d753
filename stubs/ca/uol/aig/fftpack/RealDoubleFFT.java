/*
 * Stand-in for FFTPACK's RealDoubleFFT, which no registry serves. The transform itself is
 * JTransforms'; this class only puts its result in FFTPACK's order.
 */
package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

public class RealDoubleFFT
{
    private final int n;
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n)
    {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
    }

    /**
     * Forward real FFT of x, in place and unscaled, in FFTPACK's order: r0, r1, i1, r2, i2, ...,
     * with r(n/2) last for even n. JTransforms leaves r0 at 0 and that last value at 1, with the
     * pairs from 2 on, so moving the value at 1 to the end gives that order for odd n too.
     */
    public void ft(double x[])
    {
        fft.realForward(x);
        if (n > 1)
        {
            double last = x[1];
            System.arraycopy(x, 2, x, 1, n - 2);
            x[n - 1] = last;
        }
    }
}
