package app.engine;

import android.net.Uri;
import android.os.Handler;

import c3.l0_2;

import e1.i3_2;
import e1.q1_2;

import f2.a0_2;
import f2.b0_2;
import f2.b1_2;
import f2.i0_2;
import f2.y_2;

import i1.w_2;

import java.io.IOException;

import app.mediaengine.MediaEnginePlayer;

import lombok.SneakyThrows;

/**
 * Every period this source creates shares the one engine.
 */
public class EngineMediaSource implements b0_2
{
    MediaEnginePlayer engine;

    String[] headers;
    Uri uri;
    private i3_2 timeline;
    boolean prepared = false;
    boolean prepareError = false;

    public EngineMediaSource(MediaEnginePlayer engine, Uri uri, String[] headers)
    {
        this.engine = engine;
        this.uri = uri;
        this.headers = headers;
    }

    public MediaEnginePlayer getEngine() {
        return engine;
    }

    /**
     * Must run before d(), which turns a failed open into an IOException.
     */
    public boolean prepareEngine()
    {
        if (!engine.open(uri.toString(), headers)) {
            prepareError = true;
            return false;
        }

        prepared = true;
        return true;
    }
    @Override
    public q1_2 a() {
        return null;
    }

    @Override
    public void b(Handler handler, i0_2 eventListener) {

    }

    @SneakyThrows
    @Override
    public void d() {
        // SneakyThrows lets the checked IOException leave a method that declares none.
        if (prepareError)
            throw new IOException("Media prepare error");
    }

    @Override
    public boolean e() {
        return a0_2.b(this);
    }

    @Override
    public i3_2 f() {
        return a0_2.a(this);
    }

    @Override
    public void o(b0_2.b_2 caller, l0_2 mediaTransferListener) {
        q1_2 mediaItem = new q1_2
                .c_2()
                .i("engine://stream")
                .a();

        // The long literal keeps the product in long arithmetic; 90,000 becomes 90,000,000.
        long duration = engine.getDuration() * 1000L;
        boolean isLive = engine.isLive();
        timeline = new b1_2(duration, isLive, false, false, null, mediaItem);
        caller.a(this, timeline);
    }

    @Override
    public void h(b0_2.b_2 caller) {

    }

    @Override
    public void k(b0_2.b_2 caller) {

    }

    @Override
    public y_2 g(b0_2.a_2 id, c3.b_2 allocator, long startPositionsUs) {
        // A new period on every call, all sharing this engine.
        return new EngineMediaPeriod(engine, allocator);
    }

    @Override
    public void i(b0_2.b_2 caller) {
        // Releases only after a successful open and clears the flag, so a second call does
        // nothing.
        if (prepared) {
            engine.release();
            prepared = false;
        }
    }

    @Override
    public void q(Handler handler, w_2 eventListener) {

    }

    @Override
    public void c(w_2 eventListener) {

    }

    @Override
    public void n(i0_2 eventListener) {

    }

    @Override
    public void j(y_2 mediaPeriod) {

    }
}
