// Stand-in for the platform's service monitor: health levels.
package kd.bos.mservice.monitor;

public enum HealthLevel {
    OK(0), ERROR(2);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
