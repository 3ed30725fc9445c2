// Stand-in for Minecraft's WorldBorder (the game cannot be had here): a square border with a centre and a size that may be moving.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7;
    private double targetSize = size;

    public void setSize(double size) {
        this.size = size;
        this.targetSize = size;
    }

    /** Starts moving the border toward a new size; each tick brings it a step closer. */
    public void lerpSizeBetween(double from, double to) {
        this.size = from;
        this.targetSize = to;
    }

    public void tick() {
        if (size != targetSize) size += Math.signum(targetSize - size) * Math.min(1.0, Math.abs(targetSize - size));
    }

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

    public double m_61959_() {
        return size;
    }

    public double m_61955_() {
        return centerX - size / 2.0;
    }

    public double m_61957_() {
        return centerX + size / 2.0;
    }

    public double m_61956_() {
        return centerZ - size / 2.0;
    }

    public double m_61958_() {
        return centerZ + size / 2.0;
    }

    public BorderStatus m_61954_() {
        return targetSize < size ? BorderStatus.SHRINKING : targetSize > size ? BorderStatus.GROWING : BorderStatus.STATIONARY;
    }

    public boolean m_156093_(double x, double z) {
        return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_();
    }

    public double m_61941_(double x, double z) {
        return Math.min(Math.min(x - m_61955_(), m_61957_() - x), Math.min(z - m_61956_(), m_61958_() - z));
    }
}
