package lantero;

public interface PlayerListener {
    
    public void playbackStateChanged();
    
    public void analysisDone();
}
