/*
 * pbn.c - a plain stand-in for the native paint-by-numbers engine, libpbn.
 *
 * Written for this project to back the static natives of
 * com.ixlerex.cosnier.pbn.engine.NativePBN (System.loadLibrary("pbn")). It does
 * the work plainly on the image it is given: a 3x3 box blur, a k-means palette,
 * nearest-colour regions (4-connected) with their outer outlines traced along
 * pixel edges, one label per region at its deepest pixel, and the big-endian
 * marker stream that the renderers parse.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libpbn.so stubs/native/pbn.c -lm
 *
 * One global state, not thread-safe; aborts if memory runs out.
 */

#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNIFN(name) Java_com_ixlerex_cosnier_pbn_engine_NativePBN_##name

#define MAX_PARAMS    64
#define MAX_COLORS    256
#define PARAM_COLORS  3      /* number of palette colours */
#define PARAM_IMAGE   40     /* bitmap param: the opened image */
#define MAX_SAMPLES   65536  /* pixels sampled for the palette */
#define KMEANS_ROUNDS 8
#define LABEL_HEIGHT  8.0f   /* label box height, in image pixels */

typedef struct {
    int color;           /* palette index */
    int seed;            /* first pixel in raster order */
    int vstart, vcount;  /* outline vertices in g_verts */
    float cx, cy;        /* centroid, breaks ties between label pixels */
    int label, ldist;    /* label pixel and its distance to the border */
    float lcost;
} Region;

static int g_params[MAX_PARAMS] = { [PARAM_COLORS] = 7 };
static uint32_t g_palette[MAX_COLORS];  /* RGB; read back with alpha 0xFF */

static int g_w, g_h;
static uint32_t *g_src;    /* opened image, ARGB */
static uint32_t *g_work;   /* blurred image, or NULL */
static int32_t *g_map;     /* region id per pixel */
static Region *g_regions;
static int g_nregions, g_capregions;
static int32_t *g_verts;   /* x,y pairs, pixel corner coordinates */
static int g_nverts, g_capverts;
static int g_nlabels;
static uint8_t *g_stream;  /* last stream handed to Java, freed on the next call */
static uint8_t *g_pos;

/* ---- helpers ---------------------------------------------------------- */

static void *xrealloc(void *p, size_t size) {
    p = realloc(p, size ? size : 1);
    if (!p)
        abort();
    return p;
}

static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

static int num_colors(void) {
    return clamp(g_params[PARAM_COLORS], 1, MAX_COLORS);
}

static int color_dist(uint32_t a, uint32_t b) {
    int dr = (int)(a >> 16 & 255) - (int)(b >> 16 & 255);
    int dg = (int)(a >> 8 & 255) - (int)(b >> 8 & 255);
    int db = (int)(a & 255) - (int)(b & 255);
    return dr * dr + dg * dg + db * db;
}

static int nearest(const uint32_t *pal, int n, uint32_t c) {
    int best = 0, bestd = INT_MAX;
    for (int i = 0; i < n; i++) {
        int d = color_dist(c, pal[i]);
        if (d < bestd) {
            bestd = d;
            best = i;
        }
    }
    return best;
}

static void clear_polygons(void) {
    free(g_map);
    g_map = NULL;
    g_nregions = g_nverts = g_nlabels = 0;
}

/* ---- image in and out ------------------------------------------------- */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* The bitmap's size; returns 0 unless it is usable (16-bit sides, fits a Java array). */
static int bitmap_size(JNIEnv *env, jobject bitmap, int *w, int *h) {
    jmethodID getw = method(env, bitmap, "getWidth", "()I");
    jmethodID geth = getw ? method(env, bitmap, "getHeight", "()I") : NULL;
    if (!geth)
        return 0;
    *w = (*env)->CallIntMethod(env, bitmap, getw);
    *h = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bitmap, geth);
    return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0 && *w <= 65535 && *h <= 65535
        && (int64_t)*w * *h <= INT_MAX;
}

JNIEXPORT void JNICALL JNIFN(openBitmap)(JNIEnv *env, jclass cls, jstring name, jobject bitmap) {
    int w, h;
    clear_polygons();
    free(g_src);
    free(g_work);
    g_src = g_work = NULL;
    g_w = g_h = 0;
    if (!bitmap || !bitmap_size(env, bitmap, &w, &h))
        return;
    jmethodID getp = method(env, bitmap, "getPixels", "([IIIIIII)V");
    jintArray arr = getp ? (*env)->NewIntArray(env, w * h) : NULL;
    if (!arr)
        return;
    (*env)->CallVoidMethod(env, bitmap, getp, arr, 0, w, 0, 0, w, h);
    if (!(*env)->ExceptionCheck(env)) {
        g_src = xrealloc(NULL, (size_t)w * h * sizeof *g_src);
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, (jint *)g_src);
        g_w = w;
        g_h = h;
    }
    (*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT jint JNICALL JNIFN(getBitmapWidthParam)(JNIEnv *env, jclass cls, jint param) {
    return param == PARAM_IMAGE ? g_w : 0;
}

JNIEXPORT jint JNICALL JNIFN(getBitmapHeightParam)(JNIEnv *env, jclass cls, jint param) {
    return param == PARAM_IMAGE ? g_h : 0;
}

JNIEXPORT void JNICALL JNIFN(getBitmapParam)(JNIEnv *env, jclass cls, jint param, jobject bitmap) {
    int w, h;
    /* Only fills a bitmap that can take the whole image. */
    if (param != PARAM_IMAGE || !g_src || !bitmap || !bitmap_size(env, bitmap, &w, &h)
        || w < g_w || h < g_h)
        return;
    jmethodID setp = method(env, bitmap, "setPixels", "([IIIIIII)V");
    jintArray arr = setp ? (*env)->NewIntArray(env, g_w * g_h) : NULL;
    if (!arr)
        return;
    (*env)->SetIntArrayRegion(env, arr, 0, g_w * g_h, (const jint *)g_src);
    (*env)->CallVoidMethod(env, bitmap, setp, arr, 0, g_w, 0, 0, g_w, g_h);
    (*env)->DeleteLocalRef(env, arr);
}

/* ---- parameters and palette ------------------------------------------- */

JNIEXPORT void JNICALL JNIFN(setIntegerParam)(JNIEnv *env, jclass cls, jint id, jint value) {
    if (id >= 0 && id < MAX_PARAMS)
        g_params[id] = value;
}

JNIEXPORT jint JNICALL JNIFN(getIntegerParam)(JNIEnv *env, jclass cls, jint id) {
    return id >= 0 && id < MAX_PARAMS ? g_params[id] : 0;
}

JNIEXPORT jint JNICALL JNIFN(getPaletteElement)(JNIEnv *env, jclass cls, jint i) {
    return i >= 0 && i < MAX_COLORS ? (jint)(g_palette[i] | 0xFF000000u) : 0;
}

JNIEXPORT void JNICALL JNIFN(setPaletteElement)(JNIEnv *env, jclass cls, jint i, jint color) {
    if (i >= 0 && i < MAX_COLORS)
        g_palette[i] = (uint32_t)color & 0xFFFFFF;
}

/* ---- blur and palette ------------------------------------------------- */

JNIEXPORT void JNICALL JNIFN(generateBlur)(JNIEnv *env, jclass cls) {
    if (!g_src)
        return;
    if (!g_work)
        g_work = xrealloc(NULL, (size_t)g_w * g_h * sizeof *g_work);
    for (int y = 0; y < g_h; y++) {
        for (int x = 0; x < g_w; x++) {
            unsigned sum[4] = { 0, 0, 0, 0 };  /* B, G, R, A; edges repeat */
            for (int j = y - 1; j <= y + 1; j++) {
                const uint32_t *row = g_src + (size_t)clamp(j, 0, g_h - 1) * g_w;
                for (int i = x - 1; i <= x + 1; i++) {
                    uint32_t c = row[clamp(i, 0, g_w - 1)];
                    for (int ch = 0; ch < 4; ch++)
                        sum[ch] += c >> (8 * ch) & 255;
                }
            }
            uint32_t out = 0;
            for (int ch = 0; ch < 4; ch++)
                out |= (uint32_t)((sum[ch] + 4) / 9) << (8 * ch);
            g_work[(size_t)y * g_w + x] = out;
        }
    }
}

/* Seeds from pixels sampled evenly through the image: the first sample, then each
 * time the sample farthest from all seeds so far. Then a few rounds of k-means.
 * Entries past the colours found (an image with fewer colours) stay black. */
JNIEXPORT void JNICALL JNIFN(generatePalette)(JNIEnv *env, jclass cls) {
    const uint32_t *img = g_work ? g_work : g_src;  /* working image */
    if (!img)
        return;
    int n = num_colors(), k = 1;
    int64_t total = (int64_t)g_w * g_h;
    int ns = total < MAX_SAMPLES ? (int)total : MAX_SAMPLES;
    uint32_t *col = xrealloc(NULL, ns * sizeof *col);
    int *mind = xrealloc(NULL, ns * sizeof *mind);
    for (int i = 0; i < ns; i++)
        col[i] = img[i * total / ns] & 0xFFFFFF;

    memset(g_palette, 0, sizeof g_palette);
    g_palette[0] = img[0] & 0xFFFFFF;  /* the first sample */
    for (int i = 0; i < ns; i++)
        mind[i] = color_dist(col[i], g_palette[0]);
    while (k < n) {
        int far = 0;
        for (int i = 1; i < ns; i++)
            if (mind[i] > mind[far])
                far = i;
        if (mind[far] == 0)
            break;
        g_palette[k++] = col[far];
        for (int i = 0; i < ns; i++) {
            int d = color_dist(col[i], col[far]);
            if (d < mind[i])
                mind[i] = d;
        }
    }

    int64_t (*sum)[4] = xrealloc(NULL, k * sizeof *sum);
    for (int round = 0; round < KMEANS_ROUNDS; round++) {
        memset(sum, 0, k * sizeof *sum);
        for (int i = 0; i < ns; i++) {
            int c = nearest(g_palette, k, col[i]);
            sum[c][0] += col[i] >> 16 & 255;
            sum[c][1] += col[i] >> 8 & 255;
            sum[c][2] += col[i] & 255;
            sum[c][3]++;
        }
        for (int c = 0; c < k; c++) {
            int64_t m = sum[c][3];
            if (m > 0)
                g_palette[c] = (uint32_t)((sum[c][0] + m / 2) / m) << 16
                             | (uint32_t)((sum[c][1] + m / 2) / m) << 8
                             | (uint32_t)((sum[c][2] + m / 2) / m);
        }
    }
    free(sum);
    free(mind);
    free(col);
}

/* ---- regions and outlines --------------------------------------------- */

static const int DX[4] = { 1, 0, -1, 0 };  /* east, south, west, north */
static const int DY[4] = { 0, 1, 0, -1 };
/* The pixel to the right of the edge that leaves a corner in direction d, as an
 * offset from the corner; the pixel to its left is the one for d - 1. */
static const int OX[4] = { 0, -1, -1, 0 };
static const int OY[4] = { 0, 0, -1, -1 };

static int inside(int x, int y, int id) {
    return x >= 0 && y >= 0 && x < g_w && y < g_h && g_map[(size_t)y * g_w + x] == id;
}

static void add_vertex(int x, int y) {
    if (g_nverts == g_capverts) {
        g_capverts = g_capverts ? 2 * g_capverts : 4096;
        g_verts = xrealloc(g_verts, (size_t)g_capverts * 2 * sizeof *g_verts);
    }
    g_verts[2 * g_nverts] = x;
    g_verts[2 * g_nverts + 1] = y;
    g_nverts++;
}

/* Walks the outer boundary with the region on the right (clockwise on screen),
 * from the top-left corner of its first pixel, keeping a vertex at each turn.
 * That corner touches no other pixel of the region, so the walk ends there. */
static void trace_outline(Region *r, int id) {
    int sx = r->seed % g_w, sy = r->seed / g_w, x = sx, y = sy, d = 0;
    r->vstart = g_nverts;
    add_vertex(x, y);
    for (;;) {
        x += DX[d];
        y += DY[d];
        if (x == sx && y == sy)
            break;
        int left = (d + 3) & 3, nd = d;
        if (!inside(x + OX[d], y + OY[d], id))
            nd = (d + 1) & 3;
        else if (inside(x + OX[left], y + OY[left], id))
            nd = left;
        if (nd != d)
            add_vertex(x, y);
        d = nd;
    }
    r->vcount = g_nverts - r->vstart;
}

JNIEXPORT void JNICALL JNIFN(generatePolygons)(JNIEnv *env, jclass cls) {
    const uint32_t *img = g_work ? g_work : g_src;  /* working image */
    clear_polygons();
    if (!img)
        return;
    int n = num_colors(), total = g_w * g_h;
    uint8_t *idx = xrealloc(NULL, total);
    for (int p = 0, cur = 0; p < total; p++) {
        if (p == 0 || img[p] != img[p - 1])
            cur = nearest(g_palette, n, img[p] & 0xFFFFFF);
        idx[p] = (uint8_t)cur;
    }
    g_map = xrealloc(NULL, (size_t)total * sizeof *g_map);
    memset(g_map, 0xFF, (size_t)total * sizeof *g_map);  /* all -1 */
    int *stack = xrealloc(NULL, (size_t)total * sizeof *stack);

    for (int p = 0; p < total; p++) {
        if (g_map[p] >= 0)
            continue;
        if (g_nregions == g_capregions) {
            g_capregions = g_capregions ? 2 * g_capregions : 256;
            g_regions = xrealloc(g_regions, (size_t)g_capregions * sizeof *g_regions);
        }
        int id = g_nregions++, sp = 0, npix = 0;
        double sumx = 0, sumy = 0;
        Region *r = memset(&g_regions[id], 0, sizeof *r);
        r->color = idx[p];
        r->seed = p;
        /* Iterative 4-connected flood fill; each pixel is pushed once. */
        g_map[p] = id;
        stack[sp++] = p;
        while (sp > 0) {
            int q = stack[--sp], x = q % g_w, y = q / g_w;
            sumx += x;
            sumy += y;
            npix++;
            for (int d = 0; d < 4; d++) {
                int xx = x + DX[d], yy = y + DY[d], nq = yy * g_w + xx;
                if (xx >= 0 && yy >= 0 && xx < g_w && yy < g_h && g_map[nq] < 0
                    && idx[nq] == r->color) {
                    g_map[nq] = id;
                    stack[sp++] = nq;
                }
            }
        }
        r->cx = (float)(sumx / npix + 0.5);
        r->cy = (float)(sumy / npix + 0.5);
        trace_outline(r, id);
    }
    free(stack);
    free(idx);
}

/* ---- labels ----------------------------------------------------------- */

JNIEXPORT void JNICALL JNIFN(generateLabels)(JNIEnv *env, jclass cls) {
    int w = g_w, h = g_h;
    g_nlabels = 0;
    if (!g_map)
        return;
    int *dist = xrealloc(NULL, (size_t)w * h * sizeof *dist);

    /* City-block distance to the region's border, in two passes: a pixel on the
     * border (of its region or of the image) is 1. */
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int p = y * w + x, id = g_map[p];
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1 || g_map[p - 1] != id
                || g_map[p + 1] != id || g_map[p - w] != id || g_map[p + w] != id)
                dist[p] = 1;
            else
                dist[p] = 1 + (dist[p - 1] < dist[p - w] ? dist[p - 1] : dist[p - w]);
        }
    }
    for (int y = h - 2; y > 0; y--) {
        for (int x = w - 2; x > 0; x--) {
            int p = y * w + x, next = dist[p + 1] < dist[p + w] ? dist[p + 1] : dist[p + w];
            if (next + 1 < dist[p])
                dist[p] = next + 1;
        }
    }

    /* Per region the deepest pixel; among equals, the one nearest the centroid. */
    for (int i = 0; i < g_nregions; i++)
        g_regions[i].ldist = 0;
    for (int p = 0; p < w * h; p++) {
        Region *r = &g_regions[g_map[p]];
        float ex = p % w + 0.5f - r->cx, ey = p / w + 0.5f - r->cy;
        float cost = ex * ex + ey * ey;
        if (dist[p] > r->ldist || (dist[p] == r->ldist && cost < r->lcost)) {
            r->ldist = dist[p];
            r->lcost = cost;
            r->label = p;
        }
    }
    free(dist);
    g_nlabels = g_nregions;
}

JNIEXPORT void JNICALL JNIFN(clearLabels)(JNIEnv *env, jclass cls) {
    g_nlabels = 0;
}

/* ---- marker stream ---------------------------------------------------- */

static void put(uint32_t v, int nbytes) {  /* big-endian */
    while (nbytes-- > 0)
        *g_pos++ = (uint8_t)(v >> (8 * nbytes));
}

static void put_float(float f) {
    uint32_t u;
    memcpy(&u, &f, sizeof u);
    put(u, 4);
}

JNIEXPORT jobject JNICALL JNIFN(getVectors)(JNIEnv *env, jclass cls) {
    size_t size = 8 + (size_t)g_nregions * 8 + (size_t)g_nverts * 8 + 4
                + (size_t)g_nlabels * 36 + 1;
    free(g_stream);
    g_stream = g_pos = xrealloc(NULL, size);

    put(0x01, 1);  /* image: region count, width, height */
    put((uint32_t)g_nregions, 3);
    put((uint32_t)g_w, 2);
    put((uint32_t)g_h, 2);
    for (int i = 0; i < g_nregions; i++) {
        const Region *r = &g_regions[i];
        uint32_t c = g_palette[r->color];
        put(0x02, 1);  /* colour: B, G, R */
        put((c & 255) << 16 | (c & 0xFF00) | c >> 16, 3);
        put(0x03, 1);  /* polygon: vertex count, then x, y floats */
        put((uint32_t)r->vcount, 3);
        for (int v = r->vstart; v < r->vstart + r->vcount; v++) {
            put_float((float)g_verts[2 * v]);
            put_float((float)g_verts[2 * v + 1]);
        }
    }
    put(0x04, 1);  /* label count */
    put((uint32_t)g_nlabels, 3);
    for (int i = 0; i < g_nlabels; i++) {
        const Region *r = &g_regions[i];
        int number = r->color + 1, digits = 1;
        for (int v = number; v >= 10; v /= 10)
            digits++;
        float x = r->label % g_w + 0.5f, y = r->label / g_w + 0.5f;
        /* label point, target point (the same), unused pair, box width and height */
        float v[8] = { x, y, x, y, 0.0f, 0.0f, 0.6f * digits * LABEL_HEIGHT, LABEL_HEIGHT };
        put(0x05, 1);  /* line: number, then the 8 floats */
        put((uint32_t)number, 3);
        for (int j = 0; j < 8; j++)
            put_float(v[j]);
    }
    put(0x07, 1);  /* end */
    return (*env)->NewDirectByteBuffer(env, g_stream, (jlong)(g_pos - g_stream));
}
