/*
 * cartridge-host: runs one libretro core for the Cartridge mod. Requests arrive on stdin and
 * replies leave on stdout as little-endian frames (see emu/HostProcess); pictures and sound go
 * through the shared-memory file laid out as emu/SharedMemory reads it. Logs go to stderr.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <libretro.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <unistd.h>

enum { HELLO, LOAD_CORE, SET_OPTION, LOAD_GAME, RUN, SERIALIZE, UNSERIALIZE, GET_SRAM, SET_SRAM, RESET,
       CHECKSUM, SHUTDOWN, SET_PORT_DEVICE, LOAD_GAME_LINKED, GET_MEMORY, SET_MEMORY, SET_CHECKSUM };

#define VERSION 6
#define MAX_W 640
#define MAX_H 480
#define VIDEO_AT 4096
#define AUDIO_AT (VIDEO_AT + MAX_W * MAX_H * 4)
#define AUDIO_CAP 16384
#define SHM_SIZE (AUDIO_AT + AUDIO_CAP * 4)
#define PORTS 4

/* Header fields, at the offsets SharedMemory reads. */
#define I32(at) (*(int32_t *) (shm + (at)))
#define U64(at) (*(uint64_t *) (shm + (at)))
#define F64(at) (*(double *) (shm + (at)))
enum { MAGIC = 0, LAYOUT = 4, REGION_SIZE = 8, VIDEO_OFFSET = 12, VIDEO_BYTES = 16, AUDIO_OFFSET = 20,
       AUDIO_CAPACITY = 24, VIDEO_SEQ = 32, FRAME_COUNT = 40, WIDTH = 48, HEIGHT = 52, AUDIO_WRITE = 64,
       FPS = 72, SAMPLE_RATE = 80 };

#define CORE_FUNCTIONS(X) X(set_environment) X(set_video_refresh) X(set_audio_sample) \
    X(set_audio_sample_batch) X(set_input_poll) X(set_input_state) X(init) X(api_version) \
    X(get_system_info) X(get_system_av_info) X(set_controller_port_device) X(reset) X(run) \
    X(serialize_size) X(serialize) X(unserialize) X(load_game) X(load_game_special) X(get_region) \
    X(get_memory_data) X(get_memory_size)
#define POINTER(name) __typeof__(retro_##name) *name;
static struct { CORE_FUNCTIONS(POINTER) } core;

static uint8_t *shm;
static FILE *out;
static const char *system_dir;
static char **options;               /* "key=value" strings */
static int option_count;
static int stage;                    /* 1 once a core is loaded, 2 once a game is */
static bool options_changed, video_on = true, audio_on = true, n64;
static enum retro_pixel_format pixel_format = RETRO_PIXEL_FORMAT_0RGB1555;
static const struct retro_controller_info *controllers;
static const struct retro_subsystem_info *subsystems;
static uint64_t quirks;
static uint32_t input[PORTS];
static int device[PORTS];            /* the mod's kinds: 0 pad, 1 light gun, 2 mouse */
static int checksum_mode;
static bool mgba;                    /* its games use the save RAM of the last state loaded */

static int reply(int status, const void *data, uint32_t length)
{
    int32_t head[2] = { status, (int32_t) length };
    fwrite(head, 8, 1, out);
    if (length) fwrite(data, 1, length, out);
    fflush(out);
    return status;
}

static int fail(const char *format, ...)
{
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    return reply(1, text, strlen(text));
}

static void core_log(enum retro_log_level level, const char *format, ...)
{
    static const char *names[] = { "debug", "info", "warn", "error" };
    va_list args;
    va_start(args, format);
    fprintf(stderr, "[core %s] ", names[level & 3]);
    vfprintf(stderr, format, args);
    va_end(args);
}

static const char *option(const char *key)
{
    size_t n = strlen(key);
    for (int i = 0; i < option_count; i++)
        if (!strncmp(options[i], key, n) && options[i][n] == '=') return options[i] + n + 1;
    return NULL;
}

/* Sets an option from "key=value"; a default only fills a key not set yet. */
static void set_option(char *pair, bool only_default)
{
    size_t key = (size_t) (strchr(pair, '=') - pair) + 1;
    int i = 0;
    while (i < option_count && strncmp(options[i], pair, key)) i++;
    if (i < option_count && only_default) return free(pair);
    if (i == option_count) options = realloc(options, sizeof *options * (size_t) ++option_count);
    else free(options[i]);
    options[i] = pair;
    options_changed = true;
}

static void set_av(const struct retro_system_av_info *av)
{
    F64(FPS) = av->timing.fps;
    F64(SAMPLE_RATE) = av->timing.sample_rate;
}

static bool environment(unsigned cmd, void *data)
{
    switch (cmd)
    {
    case RETRO_ENVIRONMENT_GET_CAN_DUPE:
        *(bool *) data = true;
        return true;
    case RETRO_ENVIRONMENT_GET_VARIABLE_UPDATE:
        *(bool *) data = options_changed;
        options_changed = false;
        return true;
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
    case RETRO_ENVIRONMENT_GET_SAVE_DIRECTORY:
        *(const char **) data = system_dir;
        return true;
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT:
        if (*(enum retro_pixel_format *) data > RETRO_PIXEL_FORMAT_RGB565) return false;
        pixel_format = *(enum retro_pixel_format *) data;
        return true;
    case RETRO_ENVIRONMENT_GET_VARIABLE:
    {
        struct retro_variable *var = data;
        var->value = option(var->key);
        return var->value != NULL;
    }
    case RETRO_ENVIRONMENT_GET_LOG_INTERFACE:
        ((struct retro_log_callback *) data)->log = core_log;
        return true;
    case RETRO_ENVIRONMENT_SET_MESSAGE:
        fprintf(stderr, "[core message] %s\n", ((const struct retro_message *) data)->msg);
        return true;
    case RETRO_ENVIRONMENT_SET_CONTROLLER_INFO:
        controllers = data;
        return true;
    case RETRO_ENVIRONMENT_SET_SUBSYSTEM_INFO:
        subsystems = data;
        return true;
    case RETRO_ENVIRONMENT_SET_SERIALIZATION_QUIRKS:
        quirks = *(uint64_t *) data;
        return true;
    case RETRO_ENVIRONMENT_SET_SYSTEM_AV_INFO:
        set_av(data);
        return true;
    case RETRO_ENVIRONMENT_GET_AUDIO_VIDEO_ENABLE:
        *(int *) data = video_on | audio_on << 1;
        return true;
    case RETRO_ENVIRONMENT_GET_LANGUAGE:
        *(unsigned *) data = RETRO_LANGUAGE_ENGLISH;
        return true;
    case RETRO_ENVIRONMENT_SET_VARIABLES:
        /* "Description; first|second|...": the first value is the default. */
        for (const struct retro_variable *var = data; var->key; var++)
        {
            const char *values = strstr(var->value, "; ");
            char *pair;
            if (values && asprintf(&pair, "%s=%.*s", var->key, (int) strcspn(values + 2, "|"), values + 2) > 0)
                set_option(pair, true);
        }
        return true;
    case RETRO_ENVIRONMENT_SET_INPUT_DESCRIPTORS:
    case RETRO_ENVIRONMENT_SET_PERFORMANCE_LEVEL:
    case RETRO_ENVIRONMENT_SET_MEMORY_MAPS:
    case RETRO_ENVIRONMENT_SET_GEOMETRY:
    case RETRO_ENVIRONMENT_GET_INPUT_BITMASKS:
        return true;
    default:
        return false;
    }
}

static void video(const void *data, unsigned width, unsigned height, size_t pitch)
{
    if (!data || !video_on) return;
    if (width > MAX_W) width = MAX_W;
    if (height > MAX_H) height = MAX_H;
    uint64_t seq = U64(VIDEO_SEQ);
    __atomic_store_n(&U64(VIDEO_SEQ), seq + 1, __ATOMIC_RELAXED);
    __atomic_thread_fence(__ATOMIC_RELEASE);
    I32(WIDTH) = (int32_t) width;
    I32(HEIGHT) = (int32_t) height;
    uint8_t *to = shm + VIDEO_AT;
    for (unsigned y = 0; y < height; y++)
    {
        const uint8_t *row = (const uint8_t *) data + y * pitch;
        for (unsigned x = 0; x < width; x++, to += 4)
        {
            unsigned r, g, b;
            if (pixel_format == RETRO_PIXEL_FORMAT_XRGB8888)
            {
                uint32_t p = ((const uint32_t *) row)[x];
                r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            }
            else
            {
                uint16_t p = ((const uint16_t *) row)[x];
                bool wide = pixel_format == RETRO_PIXEL_FORMAT_RGB565;
                r = (p >> (wide ? 11 : 10) & 31) * 255 / 31;
                g = wide ? (p >> 5 & 63) * 255 / 63 : (p >> 5 & 31) * 255 / 31;
                b = (p & 31) * 255 / 31;
            }
            to[0] = (uint8_t) r, to[1] = (uint8_t) g, to[2] = (uint8_t) b, to[3] = 255;
        }
    }
    __atomic_store_n(&U64(VIDEO_SEQ), seq + 2, __ATOMIC_RELEASE);
}

static size_t audio_batch(const int16_t *data, size_t frames)
{
    if (!audio_on) return frames;
    uint64_t at = U64(AUDIO_WRITE);
    for (size_t i = 0; i < frames; i++)
        memcpy(shm + AUDIO_AT + ((at + i) & (AUDIO_CAP - 1)) * 4, data + i * 2, 4);
    __atomic_store_n(&U64(AUDIO_WRITE), at + frames, __ATOMIC_RELEASE);
    return frames;
}

static void audio_sample(int16_t left, int16_t right)
{
    int16_t frame[2] = { left, right };
    audio_batch(frame, 1);
}

static void input_poll(void) {}

/* An N64 word (emu/N64Pad) as RetroPad buttons: A->B, B->Y, Start, D-pad, L, R, Z->L2. */
static int16_t n64_buttons(uint32_t w)
{
    static const int to[] = { RETRO_DEVICE_ID_JOYPAD_B, RETRO_DEVICE_ID_JOYPAD_Y, RETRO_DEVICE_ID_JOYPAD_L,
        RETRO_DEVICE_ID_JOYPAD_START, RETRO_DEVICE_ID_JOYPAD_UP, RETRO_DEVICE_ID_JOYPAD_DOWN,
        RETRO_DEVICE_ID_JOYPAD_LEFT, RETRO_DEVICE_ID_JOYPAD_RIGHT, -1, -1, -1, -1,
        RETRO_DEVICE_ID_JOYPAD_L2, RETRO_DEVICE_ID_JOYPAD_R };
    int16_t pad = 0;
    for (int bit = 0; bit < 14; bit++)
        if (w >> bit & 1 && to[bit] >= 0) pad |= (int16_t) (1 << to[bit]);
    return pad;
}

/* The N64 stick as the left analog stick, the C buttons as the right one. */
static int16_t n64_axis(uint32_t w, unsigned index, unsigned id)
{
    bool x = id == RETRO_DEVICE_ID_ANALOG_X;
    if (index == RETRO_DEVICE_INDEX_ANALOG_LEFT)
    {
        int v = (x ? (int8_t) (w >> 16) : (int8_t) (w >> 24)) * 258;
        return (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    /* C-right/C-left on X, C-down/C-up on Y. */
    return (int16_t) ((int) (w >> (x ? 11 : 8) & 1) * 32767 - (int) (w >> (x ? 10 : 9) & 1) * 32767);
}

/* A light gun coordinate (0..size-1) as the -0x7fff..0x7fff screen range. */
static int16_t screen(int v, int size)
{
    return (int16_t) ((2 * v + 1) * 0x7fff / size - 0x7fff);
}

static int16_t input_state(unsigned port, unsigned kind, unsigned index, unsigned id)
{
    if (port >= PORTS) return 0;
    uint32_t w = input[port];
    bool offscreen = (w >> 8 & 0x7f) == 0x7f, trigger = w >> 15 & 1;
    switch (kind & RETRO_DEVICE_MASK)
    {
    case RETRO_DEVICE_JOYPAD:
    {
        if (device[port] != 0) return 0;
        int16_t pad = n64 ? n64_buttons(w) : (int16_t) (w & 0xfff);
        return id == RETRO_DEVICE_ID_JOYPAD_MASK ? pad : pad >> id & 1;
    }
    case RETRO_DEVICE_ANALOG:
        return n64 && device[port] == 0 ? n64_axis(w, index, id) : 0;
    case RETRO_DEVICE_LIGHTGUN:
    case RETRO_DEVICE_POINTER:
        if (device[port] != 1) return 0;
        if ((kind & RETRO_DEVICE_MASK) == RETRO_DEVICE_POINTER)
            id = id == RETRO_DEVICE_ID_POINTER_X ? RETRO_DEVICE_ID_LIGHTGUN_SCREEN_X
               : id == RETRO_DEVICE_ID_POINTER_Y ? RETRO_DEVICE_ID_LIGHTGUN_SCREEN_Y
               : id == RETRO_DEVICE_ID_POINTER_PRESSED ? RETRO_DEVICE_ID_LIGHTGUN_TRIGGER : 0;
        switch (id)
        {
        case RETRO_DEVICE_ID_LIGHTGUN_SCREEN_X: return offscreen ? -0x8000 : screen(w & 0xff, 256);
        case RETRO_DEVICE_ID_LIGHTGUN_SCREEN_Y: return offscreen ? -0x8000 : screen((w >> 8 & 0x7f) * 2, 240);
        case RETRO_DEVICE_ID_LIGHTGUN_IS_OFFSCREEN: return offscreen;
        case RETRO_DEVICE_ID_LIGHTGUN_TRIGGER: return trigger;
        case RETRO_DEVICE_ID_LIGHTGUN_RELOAD: return trigger && offscreen;
        default: return 0;
        }
    case RETRO_DEVICE_MOUSE:
        if (device[port] != 2) return 0;
        switch (id)
        {
        case RETRO_DEVICE_ID_MOUSE_X: return (int16_t) ((int32_t) (w << 25) >> 25);
        case RETRO_DEVICE_ID_MOUSE_Y: return (int16_t) ((int32_t) (w << 18) >> 25);
        case RETRO_DEVICE_ID_MOUSE_LEFT: return w >> 14 & 1;
        case RETRO_DEVICE_ID_MOUSE_RIGHT: return w >> 15 & 1;
        default: return 0;
        }
    default:
        return 0;
    }
}

/* The first device of a class that the core offers on a port, or 0. */
static unsigned offered(unsigned port, unsigned class)
{
    const struct retro_controller_info *c = controllers;
    for (unsigned p = 0; c && c->types && p < port; p++) c++;
    for (unsigned i = 0; c && c->types && i < c->num_types; i++)
        if ((c->types[i].id & RETRO_DEVICE_MASK) == class) return c->types[i].id;
    return 0;
}

/* Plugs one of the mod's kinds (0 pad, 1 light gun, 2 mouse) as the core's matching device. */
static void plug(unsigned port, int kind)
{
    unsigned id = RETRO_DEVICE_JOYPAD;
    if (kind == 1) id = offered(port, RETRO_DEVICE_LIGHTGUN) ?: offered(port, RETRO_DEVICE_POINTER) ?: RETRO_DEVICE_LIGHTGUN;
    if (kind == 2) id = offered(port, RETRO_DEVICE_MOUSE) ?: RETRO_DEVICE_MOUSE;
    device[port] = kind;
    core.set_controller_port_device(port, id);
}

static uint64_t fnv(uint64_t h, const uint8_t *data, size_t length)
{
    for (size_t i = 0; i < length; i++) h = (h ^ data[i]) * 0x100000001b3ULL;
    return h;
}

static int reply_av(void)
{
    struct retro_system_av_info av;
    core.get_system_av_info(&av);
    set_av(&av);
    unsigned ports = 0;
    for (const struct retro_controller_info *c = controllers; c && c->types && ports < PORTS; c++) ports++;
    for (unsigned p = 0; p < ports; p++) plug(p, device[p]);
    stage = 2;
    uint8_t r[48];
    int32_t geometry[4] = { (int32_t) av.geometry.base_width, (int32_t) av.geometry.base_height,
                            (int32_t) av.geometry.max_width, (int32_t) av.geometry.max_height };
    int32_t tail[2] = { (int32_t) core.serialize_size(), (int32_t) core.get_region() };
    memcpy(r, geometry, 16);
    memcpy(r + 16, &av.timing.fps, 8);
    memcpy(r + 24, &av.timing.sample_rate, 8);
    memcpy(r + 32, tail, 8);
    memcpy(r + 40, &quirks, 8);
    return reply(0, r, sizeof r);
}

/* Reads a length-prefixed string at *at, advancing it. */
static char *text(uint8_t **at)
{
    int32_t n;
    memcpy(&n, *at, 4);
    char *s = strndup((char *) *at + 4, (size_t) n);
    *at += 4 + n;
    return s;
}

static int load_core(const char *path)
{
    void *lib = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    if (!lib) return fail("cannot load the core: %s", dlerror());
#define FIND(name) if (!(core.name = dlsym(lib, "retro_" #name))) return fail("the core has no retro_" #name);
    CORE_FUNCTIONS(FIND)
    if (core.api_version() != RETRO_API_VERSION) return fail("the core speaks libretro API %u", core.api_version());
    core.set_environment(environment);
    core.set_video_refresh(video);
    core.set_audio_sample(audio_sample);
    core.set_audio_sample_batch(audio_batch);
    core.set_input_poll(input_poll);
    core.set_input_state(input_state);
    core.init();
    stage = 1;
    struct retro_system_info info = { 0 };
    core.get_system_info(&info);
    n64 = !strncasecmp(info.library_name, "mupen64plus", 11);
    mgba = !strcmp(info.library_name, "mGBA");
    char r[1024];
    int n = snprintf(r, sizeof r, "library_name=%s\nlibrary_version=%s\nvalid_extensions=%s\nneed_fullpath=%d\n",
                     info.library_name, info.library_version, info.valid_extensions ? info.valid_extensions : "",
                     info.need_fullpath);
    return reply(0, r, (uint32_t) n);
}

static int handle(int cmd, uint8_t *p, uint32_t length)
{
    if (cmd != HELLO && cmd != LOAD_CORE && cmd != SET_OPTION && cmd != SHUTDOWN && stage < 1)
        return fail("no core is loaded");
    if (cmd > LOAD_GAME && cmd != LOAD_GAME_LINKED && cmd != SHUTDOWN && stage < 2) return fail("no game is loaded");
    int32_t a = 0, b = 0;
    if (length >= 4) memcpy(&a, p, 4);
    if (length >= 8) memcpy(&b, p + 4, 4);
    switch (cmd)
    {
    case HELLO:
    {
        char r[64] = { VERSION };
        int n = snprintf(r + 4, sizeof r - 4, "cartridge-host 1.0 (libretro API %d)", RETRO_API_VERSION);
        return reply(0, r, (uint32_t) n + 4);
    }
    case LOAD_CORE:
        if (stage) return fail("a core is already loaded");
        return load_core((char *) p);
    case SET_OPTION:
    {
        char *pair = strndup((char *) p, length);
        if (!strchr(pair, '=')) return free(pair), fail("an option needs key=value");
        set_option(pair, false);
        return reply(0, NULL, 0);
    }
    case LOAD_GAME:
    {
        if (stage == 2) return fail("a game is already loaded");
        uint8_t *at = p;
        struct retro_game_info game = { .path = text(&at) };
        game.size = length - (size_t) (at - p);
        game.data = memcpy(malloc(game.size + 1), at, game.size);   /* kept: some cores point into it */
        if (!core.load_game(&game)) return fail("the core could not load %s", game.path);
        return reply_av();
    }
    case LOAD_GAME_LINKED:
    {
        if (stage == 2) return fail("a game is already loaded");
        uint8_t *at = p;
        char *ident = text(&at);
        const struct retro_subsystem_info *s = subsystems;
        while (s && s->ident && strcmp(s->ident, ident)) s++;
        if (!s || !s->ident) return fail("the core has no subsystem %s", ident);
        struct retro_game_info game[2] = { 0 };
        for (int i = 0; i < 2; i++)
        {
            int32_t size;
            game[i].path = text(&at);
            memcpy(&size, at, 4);
            game[i].size = (size_t) size;
            game[i].data = memcpy(malloc(game[i].size + 1), at + 4, game[i].size);
            at += 4 + size;
        }
        if (!core.load_game_special(s->id, game, 2)) return fail("the core could not load the %s games", ident);
        return reply_av();
    }
    case RUN:
    {
        uint32_t *words = (uint32_t *) (p + 12);
        int32_t per_frame;
        memcpy(&per_frame, p + 8, 4);
        for (int f = 0; f < a; f++)
        {
            for (int port = 0; port < PORTS; port++)
                input[port] = port < per_frame ? words[f * per_frame + port] : 0;
            video_on = !(b & 4) && (!(b & 1) || f == a - 1);
            audio_on = !(b & 2);
            core.run();
            __atomic_store_n(&U64(FRAME_COUNT), U64(FRAME_COUNT) + 1, __ATOMIC_RELEASE);
        }
        video_on = audio_on = true;
        return reply(0, &U64(FRAME_COUNT), 8);
    }
    case SERIALIZE:
    {
        size_t size = core.serialize_size();
        uint8_t *state = malloc(size);
        if (!core.serialize(state, size)) return free(state), fail("the core could not save its state");
        reply(0, state, (uint32_t) size);
        free(state);
        return 0;
    }
    case UNSERIALIZE:
        if (!core.unserialize(p, length)) return fail("the core refused the state");
        return reply(0, NULL, 0);
    case GET_SRAM:
    case GET_MEMORY:
    {
        unsigned id = cmd == GET_SRAM ? RETRO_MEMORY_SAVE_RAM : (unsigned) a;
        void *data = core.get_memory_data(id);
        return reply(0, data, data ? (uint32_t) core.get_memory_size(id) : 0);
    }
    case SET_SRAM:
    case SET_MEMORY:
    {
        unsigned id = cmd == SET_SRAM ? RETRO_MEMORY_SAVE_RAM : (unsigned) a;
        uint8_t *from = cmd == SET_SRAM ? p : p + 4;
        size_t given = cmd == SET_SRAM ? length : length - 4, size = core.get_memory_size(id);
        void *data = core.get_memory_data(id);
        if (data) memcpy(data, from, given < size ? given : size);
        if (cmd == SET_SRAM && mgba)
        {
            /* Put the save into the state's save RAM entry (16-byte tag, size, offset entries after the
               0x61000-byte GBA state; tag 2) and load the state. */
            size_t n = core.serialize_size();
            uint8_t *state = malloc(n);
            if (!core.serialize(state, n)) n = 0;
            for (size_t at = 0x61000; at + 16 <= n; at += 16)
            {
                int32_t entry[2];
                int64_t offset;
                memcpy(entry, state + at, 8);
                memcpy(&offset, state + at + 8, 8);
                if (!entry[0]) break;
                if (entry[0] != 2 || offset < 0 || (size_t) offset + (size_t) entry[1] > n) continue;
                memcpy(state + offset, from, given < (size_t) entry[1] ? given : (size_t) entry[1]);
                core.unserialize(state, n);
                break;
            }
            free(state);
        }
        return reply(0, NULL, 0);
    }
    case RESET:
        core.reset();
        return reply(0, NULL, 0);
    case CHECKSUM:
    {
        uint64_t h = 0xcbf29ce484222325ULL;
        if (checksum_mode == 1)
            h = fnv(fnv(h, shm + WIDTH, 8), shm + VIDEO_AT, (size_t) I32(WIDTH) * (size_t) I32(HEIGHT) * 4);
        else if (core.get_memory_data(RETRO_MEMORY_SYSTEM_RAM))
            h = fnv(h, core.get_memory_data(RETRO_MEMORY_SYSTEM_RAM), core.get_memory_size(RETRO_MEMORY_SYSTEM_RAM));
        return reply(0, &h, 8);
    }
    case SET_CHECKSUM:
        checksum_mode = a;
        return reply(0, NULL, 0);
    case SET_PORT_DEVICE:
        if (a < 0 || a >= PORTS || b < 0 || b > 2) return fail("no device %d for port %d", b, a);
        plug((unsigned) a, b);
        return reply(0, NULL, 0);
    case SHUTDOWN:
        reply(0, NULL, 0);
        exit(0);
    default:
        return fail("unknown command %d", cmd);
    }
}

int main(int argc, char **argv)
{
    const char *shm_path = NULL;
    for (int i = 1; i + 1 < argc; i += 2)
    {
        if (!strcmp(argv[i], "--shm")) shm_path = argv[i + 1];
        if (!strcmp(argv[i], "--system-dir")) system_dir = argv[i + 1];
    }
    if (!shm_path || !system_dir)
    {
        fprintf(stderr, "usage: cartridge-host --shm <file> --system-dir <dir>\n");
        return 2;
    }
    /* Only protocol frames may reach stdout: whatever a core prints goes to stderr. */
    out = fdopen(dup(1), "w");
    dup2(2, 1);

    int fd = open(shm_path, O_RDWR | O_CREAT | O_TRUNC, 0600);
    if (fd < 0 || ftruncate(fd, SHM_SIZE) ||
        (shm = mmap(NULL, SHM_SIZE, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0)) == MAP_FAILED)
    {
        perror(shm_path);
        return 1;
    }
    I32(MAGIC) = 1297303619;
    I32(LAYOUT) = 1;
    I32(REGION_SIZE) = SHM_SIZE;
    I32(VIDEO_OFFSET) = VIDEO_AT;
    I32(VIDEO_BYTES) = MAX_W * MAX_H * 4;
    I32(AUDIO_OFFSET) = AUDIO_AT;
    I32(AUDIO_CAPACITY) = AUDIO_CAP;

    uint8_t *payload = NULL;
    int32_t head[2];
    while (fread(head, 8, 1, stdin) == 1)
    {
        payload = realloc(payload, (size_t) head[1] + 1);
        if (fread(payload, 1, (size_t) head[1], stdin) != (size_t) head[1]) break;
        payload[head[1]] = 0;
        handle(head[0], payload, (uint32_t) head[1]);
    }
    return 0;
}
