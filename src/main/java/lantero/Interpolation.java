package lantero;

public abstract class Interpolation {

    public static enum Type {

        LINEAR, SPRING, PARABOLA
    }

    private Type type;
    private double start, target, current, velocity, springConstant, dampeningFactor;
    private int duration;
    private boolean finished;

    public Interpolation(Type type, double start, double target, int duration) {
        this.type = type;
        this.start = start;
        this.current = start;
        this.target = target;
        this.duration = duration;
        springConstant = 0.05;
        dampeningFactor = 0.8;
        finished = false;
    }

    public void animate(long deltaTime) {
        double d;
        switch (type) {
            case LINEAR:
                d = (target - start) / duration;
                current += d * deltaTime;
                if (d >= 0 && current >= target) {
                    current = target;
                    finished = true;
                } else if (d < 0 && current <= target) {
                    current = target;
                    finished = true;
                }
                break;
            case SPRING:
                d = (target - current);
                d *= springConstant;
                velocity += d;
                velocity *= dampeningFactor;
                current += velocity;
                if (velocity < 0.1 && Math.abs(target - current) < 0.1) {
                    current = target;
                    velocity = 0;
                    d = 0;
                    finished = true;
                }
                break;
            default:
                break;
        }

        update(current);
    }

    public void setTarget(double value) {
        if (finished || target != value) {
            this.start = current;
            target = value;
            finished = false;
        }
    }

    public void setCurrent(double value) {
        current = value;
    }

    public abstract void update(double value);

    public boolean isFinished() {
        return finished;
    }
}
