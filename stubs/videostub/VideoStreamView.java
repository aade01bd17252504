/*
 * Stand-in for the camera / video-stream device (no camera or media engine is served here): a plain
 * view that takes the place of the local camera preview or of the peer's decoded video, and shows
 * which stream it stands for.
 */
package videostub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class VideoStreamView extends View {
    private final boolean local;
    private final String peer;
    private boolean frontCamera = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param local true for the own camera preview, false for the remote stream of {@code peer}
     */
    public VideoStreamView(Context context, boolean local, String peer) {
        super(context);
        this.local = local;
        this.peer = peer;
        setBackgroundColor(local ? Color.DKGRAY : Color.BLACK);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Turns the stand-in camera to the other side. */
    public void switchCamera() {
        frontCamera = !frontCamera;
        invalidate();
    }

    public String getLabel() {
        return local ? (frontCamera ? "front camera" : "back camera") : "video of " + peer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(getLabel(), getWidth() / 2f, getHeight() / 2f, paint);
    }
}
