/*
 * Stand-in for libfsrsjni, the native FSRS trainer behind com.calneno.optimize.FsrsNative (the
 * real library can't be had here). It fits the 21 FSRS weights on the packed reviews by full-batch
 * Adam with forward-mode gradients, using the formulas of data/memory/FsrsModel.kt with the state
 * update of optimize/FsrsModelCore.kt, and evaluates weights on packed reviews (log loss and ten
 * calibration bins). Output layouts are the ones optimize/MetricsParser.kt reads.
 *
 * Input: reviews = 4 floats per review (rating, elapsed days, scheduled days, state); bounds[i] =
 * first review of item i, bounds[n] = review count. Every review after an item's first is a term:
 * its recall is predicted from the state before it and scored against rating > 1.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <time.h>

#define NP 21
#define S_MIN 0.001
#define S_MAX 36500.0
#define P_EPS 1e-6
#define BINS 10

/* A value with its gradient over the 21 weights. */
typedef struct { double v; double g[NP]; } D;

static D dk(double x) { D r; r.v = x; memset(r.g, 0, sizeof r.g); return r; }
static D dadd(D a, D b) { for (int i = 0; i < NP; i++) a.g[i] += b.g[i]; a.v += b.v; return a; }
static D dsub(D a, D b) { for (int i = 0; i < NP; i++) a.g[i] -= b.g[i]; a.v -= b.v; return a; }
static D dmul(D a, D b) {
    D r; r.v = a.v * b.v;
    for (int i = 0; i < NP; i++) r.g[i] = a.g[i] * b.v + b.g[i] * a.v;
    return r;
}
static D ddiv(D a, D b) {
    D r; r.v = a.v / b.v;
    for (int i = 0; i < NP; i++) r.g[i] = (a.g[i] * b.v - b.g[i] * a.v) / (b.v * b.v);
    return r;
}
static D dscale(D a, double c) { for (int i = 0; i < NP; i++) a.g[i] *= c; a.v *= c; return a; }
static D dshift(D a, double c) { a.v += c; return a; }
static D dexp(D a) { double e = exp(a.v); for (int i = 0; i < NP; i++) a.g[i] *= e; a.v = e; return a; }
static D dlog(D a) { for (int i = 0; i < NP; i++) a.g[i] /= a.v; a.v = log(a.v); return a; }
/* a^b = exp(b ln a), a > 0 */
static D dpow(D a, D b) { return dexp(dmul(b, dlog(a))); }
/* Out-of-range values become constants, as FsrsModel's coerceIn does. */
static D dclamp(D a, double lo, double hi) { return a.v < lo ? dk(lo) : (a.v > hi ? dk(hi) : a); }
static D dmin(D a, D b) { return a.v <= b.v ? a : b; }
static D dmax1(D a, double c) { return a.v >= c ? a : dk(c); }

/* FsrsModel.sanitizeStability */
static D sanitize(D s) { return (!isfinite(s.v) || s.v <= 0.0) ? dk(S_MIN) : (s.v > S_MAX ? dk(S_MAX) : s); }

/* R(t, S) = (1 + factor t / S)^decay, decay = -w20, factor = 0.9^(1/decay) - 1 */
static D recall(const D *w, D s, double t) {
    D decay = dscale(w[20], -1.0);
    D factor = dshift(dexp(ddiv(dk(log(0.9)), decay)), -1.0);
    D base = dshift(ddiv(dscale(factor, t), s), 1.0);
    return dexp(dmul(decay, dlog(base)));
}

static D init_stability(const D *w, int g) { int i = g - 1 < 0 ? 0 : (g - 1 > 3 ? 3 : g - 1); return dmax1(w[i], S_MIN); }

static D init_difficulty_raw(const D *w, double g) { return dshift(dsub(w[4], dexp(dscale(w[5], g - 1.0))), 1.0); }

static D next_difficulty(const D *w, D d, double g) {
    D delta = dscale(w[6], -(g - 3.0));
    D arg2 = dadd(d, dscale(dmul(dsub(dk(10.0), d), delta), 1.0 / 9.0));
    D arg1 = init_difficulty_raw(w, 4.0);
    D mixed = dadd(dmul(w[7], arg1), dmul(dsub(dk(1.0), w[7]), arg2));
    return dclamp(mixed, 1.0, 10.0);
}

static D recall_stability(const D *w, D s, D d, D r, int g) {
    D f = dmul(dmul(dexp(w[8]), dsub(dk(11.0), d)), dpow(s, dscale(w[9], -1.0)));
    f = dmul(f, dshift(dexp(dmul(dsub(dk(1.0), r), w[10])), -1.0));
    if (g == 2) f = dmul(f, w[15]);
    if (g == 4) f = dmul(f, w[16]);
    D out = dmul(s, dshift(f, 1.0));
    if (out.v > S_MAX) out = dk(S_MAX);
    return dmax1(out, S_MIN);
}

static D forget_stability(const D *w, D s, D d, D r) {
    D base = dmul(w[11], dpow(d, dscale(w[12], -1.0)));
    base = dmul(base, dshift(dpow(dshift(s, 1.0), w[13]), -1.0));
    base = dmul(base, dexp(dmul(dsub(dk(1.0), r), w[14])));
    D ceiling = ddiv(s, dexp(dmul(w[17], w[18])));
    return dmax1(dmin(base, ceiling), S_MIN);
}

static D short_term_stability(const D *w, D s, double g) {
    D f = dmul(dexp(dmul(w[17], dshift(w[18], g - 3.0))), dpow(s, dscale(w[19], -1.0)));
    if (g >= 2.0) f = dmax1(f, 1.0);
    return dmax1(dmul(s, f), S_MIN);
}

static int rating_of(const float *rev, int k) {
    int g = (int) lrintf(rev[4 * k]);
    return g < 1 ? 1 : (g > 4 ? 4 : g);
}

static double elapsed_of(const float *rev, int k) {
    double e = rev[4 * k + 1];
    return isfinite(e) && e > 0.0 ? e : 0.0;
}

/*
 * Replays every item with weights [w] and calls [term] with each term's predicted recall and
 * outcome. Returns the mean log loss (gradient in *loss) over the terms, NaN when there are none.
 */
typedef void (*term_fn)(void *ctx, double p, int recalled);

static int replay(const D *w, const float *rev, const int *bounds, int n_items, D *loss, term_fn term, void *ctx) {
    D sum = dk(0.0);
    int n = 0;
    for (int it = 0; it < n_items; it++) {
        int a = bounds[it], b = bounds[it + 1];
        if (b <= a) continue;
        int g0 = rating_of(rev, a);
        D s = init_stability(w, g0);
        D d = dclamp(init_difficulty_raw(w, g0), 1.0, 10.0);
        for (int k = a + 1; k < b; k++) {
            int g = rating_of(rev, k);
            double t = elapsed_of(rev, k);
            D ss = sanitize(s);
            D p = dclamp(recall(w, ss, t), P_EPS, 1.0 - P_EPS);
            int y = g > 1;
            sum = dsub(sum, y ? dlog(p) : dlog(dsub(dk(1.0), p)));
            if (term) term(ctx, p.v, y);
            n++;
            /* FsrsModelCore.update */
            D d0 = isfinite(d.v) ? dclamp(d, 1.0, 10.0) : dk(1.0);
            if (t < 1.0) {
                s = short_term_stability(w, ss, g);
            } else {
                D r = recall(w, ss, t);
                s = g <= 1 ? forget_stability(w, ss, d0, r) : recall_stability(w, ss, d0, r, g);
            }
            d = next_difficulty(w, d0, g);
        }
    }
    *loss = n > 0 ? dscale(sum, 1.0 / n) : dk(NAN);
    return n;
}

/* Parameter ranges kept during training. */
static const double LO[NP] = {0.001, 0.001, 0.001, 0.001, 1.0, 0.001, 0.001, 0.001, 0.0, 0.0, 0.001,
                              0.001, 0.001, 0.001, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.1};
static const double HI[NP] = {100.0, 100.0, 100.0, 100.0, 10.0, 4.0, 4.0, 0.75, 4.5, 0.8, 3.5,
                              5.0, 0.25, 0.9, 4.0, 1.0, 6.0, 2.0, 2.0, 0.8, 0.8};

static void project(double *w) {
    for (int i = 0; i < NP; i++) w[i] = w[i] < LO[i] ? LO[i] : (w[i] > HI[i] ? HI[i] : w[i]);
    /* S0(Again) <= S0(Hard) <= S0(Good) <= S0(Easy), as FsrsGate.s0OrderViolation requires */
    for (int i = 1; i < 4; i++) if (w[i] < w[i - 1]) w[i] = w[i - 1];
}

static double loss_at(const double *x, const float *rev, const int *bounds, int n_items, D *loss) {
    D w[NP];
    for (int i = 0; i < NP; i++) { w[i] = dk(x[i]); w[i].g[i] = 1.0; }
    replay(w, rev, bounds, n_items, loss, NULL, NULL);
    return loss->v;
}

/* out: 21 weights, first loss, last loss, items, terms, ms. */
static void train(const float *rev, const int *bounds, int n_items, const float *init, int iters, float *out) {
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    double x[NP], best[NP], m[NP] = {0}, v[NP] = {0};
    for (int i = 0; i < NP; i++) x[i] = init[i];
    project(x);
    memcpy(best, x, sizeof x);
    D loss;
    double first = loss_at(x, rev, bounds, n_items, &loss), best_loss = first;
    const double lr = 0.04, b1 = 0.9, b2 = 0.999;
    for (int t = 1; t <= iters && isfinite(loss.v); t++) {
        double step = lr * 0.5 * (1.0 + cos(M_PI * (t - 1) / iters));
        for (int i = 0; i < NP; i++) {
            double g = isfinite(loss.g[i]) ? loss.g[i] : 0.0;
            m[i] = b1 * m[i] + (1 - b1) * g;
            v[i] = b2 * v[i] + (1 - b2) * g * g;
            double mh = m[i] / (1 - pow(b1, t)), vh = v[i] / (1 - pow(b2, t));
            x[i] -= step * mh / (sqrt(vh) + 1e-8);
        }
        project(x);
        double l = loss_at(x, rev, bounds, n_items, &loss);
        if (isfinite(l) && l < best_loss) { best_loss = l; memcpy(best, x, sizeof x); }
    }
    int terms = 0;
    for (int it = 0; it < n_items; it++) if (bounds[it + 1] > bounds[it]) terms += bounds[it + 1] - bounds[it] - 1;
    clock_gettime(CLOCK_MONOTONIC, &t1);
    for (int i = 0; i < NP; i++) out[i] = (float) best[i];
    out[21] = (float) first;
    out[22] = (float) best_loss;
    out[23] = (float) n_items;
    out[24] = (float) terms;
    out[25] = (float) ((t1.tv_sec - t0.tv_sec) * 1000.0 + (t1.tv_nsec - t0.tv_nsec) / 1e6);
}

typedef struct { double pred[BINS], obs[BINS]; int n[BINS]; } Bins;

static void bin_term(void *ctx, double p, int recalled) {
    Bins *b = ctx;
    int i = (int) (p * BINS);
    i = i < 0 ? 0 : (i >= BINS ? BINS - 1 : i);
    b->pred[i] += p; b->obs[i] += recalled; b->n[i]++;
}

/* out: log loss, term count, then per bin: mean predicted, observed recall rate, count. */
static void evaluate(const float *rev, const int *bounds, int n_items, const float *params, float *out) {
    D w[NP], loss;
    for (int i = 0; i < NP; i++) w[i] = dk(params[i]);
    Bins b;
    memset(&b, 0, sizeof b);
    int n = replay(w, rev, bounds, n_items, &loss, bin_term, &b);
    out[0] = (float) loss.v;
    out[1] = (float) n;
    for (int i = 0; i < BINS; i++) {
        out[2 + 3 * i] = b.n[i] ? (float) (b.pred[i] / b.n[i]) : 0.0f;
        out[3 + 3 * i] = b.n[i] ? (float) (b.obs[i] / b.n[i]) : 0.0f;
        out[4 + 3 * i] = (float) b.n[i];
    }
}

/* Bounds must start at 0, never decrease and end within the reviews; otherwise an empty result. */
static int valid_bounds(const int *bounds, int n_bounds, int n_reviews) {
    if (n_bounds < 1 || bounds[0] < 0 || bounds[n_bounds - 1] > n_reviews) return 0;
    for (int i = 1; i < n_bounds; i++) if (bounds[i] < bounds[i - 1]) return 0;
    return 1;
}

static jfloatArray run(JNIEnv *env, jfloatArray reviews, jintArray bounds, jfloatArray params, jint iters, int is_train) {
    int n_rev = (*env)->GetArrayLength(env, reviews) / 4;
    int n_bounds = (*env)->GetArrayLength(env, bounds);
    int n_params = (*env)->GetArrayLength(env, params);
    int out_len = is_train ? NP + 5 : 2 + 3 * BINS;
    jfloat *r = (*env)->GetFloatArrayElements(env, reviews, NULL);
    jint *bd = (*env)->GetIntArrayElements(env, bounds, NULL);
    jfloat *p = (*env)->GetFloatArrayElements(env, params, NULL);
    float out[NP + 5 > 2 + 3 * BINS ? NP + 5 : 2 + 3 * BINS];
    int ok = n_params >= NP && valid_bounds(bd, n_bounds, n_rev);
    if (ok && is_train) train(r, bd, n_bounds - 1, p, iters, out);
    else if (ok) evaluate(r, bd, n_bounds - 1, p, out);
    (*env)->ReleaseFloatArrayElements(env, reviews, r, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, bounds, bd, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, params, p, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, ok ? out_len : 0);
    if (ok && result) (*env)->SetFloatArrayRegion(env, result, 0, out_len, out);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_calneno_optimize_FsrsNative_nativeTrain(
    JNIEnv *env, jobject self, jfloatArray reviews, jintArray bounds, jfloatArray init, jintArray cfg) {
    (void) self;
    jint iters = 150;
    if ((*env)->GetArrayLength(env, cfg) > 0) (*env)->GetIntArrayRegion(env, cfg, 0, 1, &iters);
    return run(env, reviews, bounds, init, iters > 0 ? iters : 150, 1);
}

JNIEXPORT jfloatArray JNICALL Java_com_calneno_optimize_FsrsNative_nativeEvaluate(
    JNIEnv *env, jobject self, jfloatArray reviews, jintArray bounds, jfloatArray params) {
    (void) self;
    return run(env, reviews, bounds, params, 0, 0);
}
