package app.shell;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import app.util.AppUtils;
import com.garretec.app.MainActivity;
import com.garretec.app.R;

public final class SplashView extends View {
    public final Paint bitmapPaint;
    public ValueAnimator breathAnimator;
    public final float density;
    public float fadeProgress;
    public final Bitmap illustration;
    public final Paint loadingPaint;
    public float shimmerProgress;
    public ValueAnimator shimmerAnimator;
    public final Paint shimmerPaint;
    public final Paint taglinePaint;
    public final Paint titlePaint;
    public final Paint trackPaint;

    public SplashView(MainActivity mainActivity) {
        super(mainActivity);
        this.density = getResources().getDisplayMetrics().density;
        // Flags 3 are anti-alias plus bitmap filtering, for smooth scaling of the illustration.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.bitmapPaint = paint;
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.garretec_splash_illustration);
        this.illustration = decodeResource;
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setColor(Color.WHITE);
        title.setTextAlign(Paint.Align.CENTER);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        this.titlePaint = title;
        Paint tagline = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagline.setColor(Color.rgb(190, 196, 216));
        tagline.setTextAlign(Paint.Align.CENTER);
        tagline.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        this.taglinePaint = tagline;
        Paint loading = new Paint(Paint.ANTI_ALIAS_FLAG);
        loading.setColor(Color.rgb(145, 154, 181));
        loading.setTextAlign(Paint.Align.CENTER);
        loading.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        this.loadingPaint = loading;
        Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setColor(Color.argb(42, 255, 255, 255));
        track.setStrokeCap(Paint.Cap.ROUND);
        this.trackPaint = track;
        Paint shimmer = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmer.setStrokeCap(Paint.Cap.ROUND);
        this.shimmerPaint = shimmer;
        setClickable(false);
        setFocusable(false);
        // Marked important for accessibility so the loading description is announced.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(getResources().getString(R.string.splash_loading));
        setBackgroundColor(mainActivity.getColor(R.color.launcher_background));
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Cancelling stops the animators from invalidating a detached view; the fields are nulled
        // so they can be created again.
        ValueAnimator breath = this.breathAnimator;
        if (breath != null) {
            breath.cancel();
        }
        ValueAnimator shimmer = this.shimmerAnimator;
        if (shimmer != null) {
            shimmer.cancel();
        }
        animate().cancel();
        this.breathAnimator = null;
        this.shimmerAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() * 0.5f;
        float fade = AppUtils.clampUnit(this.fadeProgress);
        // As fade goes from 0 to 1, the centre moves from 50% to 40% of the height.
        float centerY = (0.5f - (0.1f * fade)) * getHeight();
        Bitmap bitmap = this.illustration;
        float aspect = (float) bitmap.getWidth() / bitmap.getHeight();
        // Width is the smallest of 112% of the view width, 480dp, and 54% of the height at the
        // image aspect. For example, 1080x2400 at density 3 with a square image gives min(1209.6,
        // 1440, 1296) = 1209.6px.
        float imageWidth = Math.min(getWidth() * 1.12f, Math.min(this.density * 480.0f, getHeight() * 0.54f * aspect));
        float imageHeight = imageWidth / aspect;
        canvas.save();
        // At fade 0 the image sits 18dp higher and at 84% scale, and settles to full size at fade
        // 1.
        canvas.translate(centerX, centerY - ((1.0f - fade) * 18.0f * this.density));
        float scale = (0.16f * fade) + 0.84f;
        canvas.scale(scale, scale);
        Paint paint = this.bitmapPaint;
        paint.setAlpha((int) (255 * fade));
        // Gentle vertical bobbing that follows the shimmer cycle
        float sin = ((float) Math.sin(this.shimmerProgress * 6.2831855f)) * 4.0f * this.density;
        // Amplitude is ±4dp; progress 0.25 moves the image 4dp down, since positive y points down.
        canvas.drawBitmap(bitmap, null, new RectF((-imageWidth) * 0.5f, ((-imageHeight) * 0.5f) + sin, 0.5f * imageWidth, (0.5f * imageHeight) + sin), paint);
        canvas.restore();
        // Text stays hidden until fade passes 0.22 and is fully opaque at 1; fade 0.61 gives 0.5.
        float textAlpha = AppUtils.clampUnit((fade - 0.22f) / 0.78f);
        float titleY = (this.density * 38.0f) + ((0.35f * imageHeight) + centerY);
        Paint title = this.titlePaint;
        title.setTextSize(34.0f * this.density);
        title.setLetterSpacing(-0.025f);
        title.setAlpha((int) (255 * textAlpha));
        canvas.drawText(getResources().getString(R.string.app_name), centerX, titleY, title);
        Paint tagline = this.taglinePaint;
        tagline.setTextSize(13.0f * this.density);
        tagline.setLetterSpacing(0.01f);
        tagline.setAlpha((int) (215 * textAlpha));
        canvas.drawText(getResources().getString(R.string.splash_tagline), centerX, titleY + (31.0f * this.density), tagline);
        float loadingY = getHeight() - (54.0f * this.density);
        float trackWidth = Math.min(getWidth() * 0.26f, 108.0f * this.density);
        float trackY = loadingY - (22.0f * this.density);
        float strokeWidth = 3.0f * this.density;
        Paint track = this.trackPaint;
        track.setStrokeWidth(strokeWidth);
        float halfTrack = trackWidth * 0.5f;
        float trackStart = centerX - halfTrack;
        float trackEnd = halfTrack + centerX;
        canvas.drawLine(trackStart, trackY, trackEnd, trackY, track);
        // A 108dp track gives a 38.88dp highlight.
        float shimmerLength = trackWidth * 0.36f;
        // The highlight slides from just before the track start past its end
        float shimmerStart = (trackStart - shimmerLength) + ((trackWidth + shimmerLength) * this.shimmerProgress);
        Paint shimmer = this.shimmerPaint;
        shimmer.setStrokeWidth(strokeWidth);
        shimmer.setShader(new LinearGradient(shimmerStart, trackY, shimmerStart + shimmerLength, trackY, new int[]{Color.rgb(225, 29, 72), Color.rgb(248, 204, 126)}, null, Shader.TileMode.CLAMP));
        canvas.save();
        // The clip keeps the highlight within the track while it enters and leaves.
        canvas.clipRect(trackStart, trackY - strokeWidth, trackEnd, trackY + strokeWidth);
        canvas.drawLine(shimmerStart, trackY, shimmerStart + shimmerLength, trackY, shimmer);
        canvas.restore();
        Paint loading = this.loadingPaint;
        loading.setTextSize(10.0f * this.density);
        loading.setAlpha((int) (170 * textAlpha));
        canvas.drawText(getResources().getString(R.string.splash_loading), centerX, loadingY, loading);
    }
}
