/*
 * Stand-in for the genesis_plus_gx (-DGENESIS) and mupen64plus_next (-DN64) libretro cores, and
 * for SameBoy's two linked Game Boys (sameboy.c includes this file with LINK). No served core
 * runs these, so this is a toy machine per game: it walks the game's bytes, mixes in its pads,
 * draws a picture from both (the linked pair side by side), plays a tone and keeps save RAM.
 */
#include <libretro.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>

#if defined(GENESIS)
#define NAME "genesis_plus_gx (Cartridge stand-in)"
#define EXTENSIONS "md|gen|smd|bin"
#define MW 320
#define MH 224
#define FPS 59.92
#define PORTS 2
#define SRAM_MAX 8192
#elif defined(N64)
#define NAME "mupen64plus_next (Cartridge stand-in)"
#define EXTENSIONS "z64|n64|v64"
#define MW 320
#define MH 240
#define FPS 60.0
#define PORTS 4
#define SRAM_MAX 2048
#else
#define MW 160
#define MH 144
#define FPS 59.7275
#define PORTS 1
#define SRAM_MAX 32768
#endif
#define RAM 4096
#define RATE 44100.0

/* sameboy.c renames the entry points it serves and keeps them to itself. */
#ifndef ENTRY
#define API
#define ENTRY(name) retro_##name
#endif

static retro_environment_t env;
static retro_video_refresh_t video_cb;
static retro_audio_sample_batch_t audio_cb;
static retro_input_poll_t poll_cb;
static retro_input_state_t input_cb;

/* Everything a savestate holds: each machine's walk position, accumulator, RAM and save RAM. */
static struct { uint32_t pc[2], acc[2], frame; uint8_t ram[2][RAM], sram[2][SRAM_MAX]; } st;
static uint8_t *rom[2];
static size_t rom_size[2], sram_size[2], machines;
static uint32_t pixels[2 * MW * MH];
static int16_t sound[2 * 1024];

static bool load(const struct retro_game_info *info, size_t num)
{
    enum retro_pixel_format format = RETRO_PIXEL_FORMAT_XRGB8888;
    if (!env(RETRO_ENVIRONMENT_SET_PIXEL_FORMAT, &format)) return false;
    memset(&st, 0, sizeof st);
    for (machines = 0; machines < num; machines++)
    {
        size_t i = machines, size = info[i].size;
        if (!size) return false;
        rom_size[i] = size;
        rom[i] = memcpy(malloc(size), info[i].data, size);
#ifdef LINK
        /* The cartridge header's RAM size code. */
        static const size_t gb_ram[] = { 0, 2048, 8192, 32768 };
        uint8_t code = size > 0x149 ? rom[i][0x149] : 0;
        sram_size[i] = code < 4 ? gb_ram[code] : SRAM_MAX;
#else
        sram_size[i] = SRAM_MAX;
#endif
    }
    return true;
}

/* One frame of machine i: 256 steps through its game, each mixing a byte into the accumulator. */
static void step(size_t i, uint32_t in)
{
    uint32_t pc = st.pc[i], a = st.acc[i] ^ in * 0x9e3779b9u;
    for (int k = 0; k < 256; k++)
    {
        uint8_t b = rom[i][pc % rom_size[i]];
        a = (a ^ b) * 0x01000193u;
        pc += 1u + b;
        st.ram[i][a % RAM] = (uint8_t) (b ^ in ^ in >> 8);
    }
    if (in && sram_size[i]) st.sram[i][a % sram_size[i]] = (uint8_t) a;
    st.pc[i] = pc;
    st.acc[i] = a;
}

static void draw(size_t i)
{
    uint32_t a = st.acc[i];
    for (unsigned y = 0; y < MH; y++)
        for (unsigned x = 0; x < MW; x++)
        {
            uint8_t v = rom[i][(y * MW + x) % rom_size[i]] ^ st.ram[i][(y / 8 * (MW / 8) + x / 8) % RAM];
            pixels[y * machines * MW + i * MW + x] = (uint32_t) v << 16 | ((v ^ a >> 8) & 255) << 8 | ((v + a) & 255);
        }
}

API void ENTRY(set_environment)(retro_environment_t cb) { env = cb; }
API void ENTRY(set_video_refresh)(retro_video_refresh_t cb) { video_cb = cb; }
API void ENTRY(set_audio_sample)(retro_audio_sample_t cb) { (void) cb; }
API void ENTRY(set_audio_sample_batch)(retro_audio_sample_batch_t cb) { audio_cb = cb; }
API void ENTRY(set_input_poll)(retro_input_poll_t cb) { poll_cb = cb; }
API void ENTRY(set_input_state)(retro_input_state_t cb) { input_cb = cb; }

API void ENTRY(get_system_av_info)(struct retro_system_av_info *info)
{
    *info = (struct retro_system_av_info) { { (unsigned) machines * MW, MH, (unsigned) machines * MW, MH, 0 }, { FPS, RATE } };
}

/* A reset keeps the save RAM. */
API void ENTRY(reset)(void) { memset(&st, 0, offsetof(__typeof__(st), sram)); }

API void ENTRY(run)(void)
{
    poll_cb();
    for (size_t i = 0; i < machines; i++)
    {
        uint32_t in = 0;
        for (unsigned p = (unsigned) i * PORTS; p < (i + 1) * PORTS; p++)
        {
            in = in * 65599u + (uint16_t) input_cb(p, RETRO_DEVICE_JOYPAD, 0, RETRO_DEVICE_ID_JOYPAD_MASK);
#ifdef N64
            for (unsigned k = 0; k < 4; k++) in = in * 65599u + (uint16_t) input_cb(p, RETRO_DEVICE_ANALOG, k / 2, k % 2);
#endif
        }
        step(i, in);
        draw(i);
    }
    video_cb(pixels, (unsigned) machines * MW, MH, machines * MW * 4);
    /* A square wave whose pitch follows each machine's accumulator. */
    unsigned n = (unsigned) (RATE / FPS);
    for (unsigned k = 0; k < n; k++)
    {
        int v = 0;
        for (size_t i = 0; i < machines; i++) v += ((st.frame * n + k) / (40 + st.acc[i] % 60)) & 1 ? 2000 : -2000;
        sound[2 * k] = sound[2 * k + 1] = (int16_t) v;
    }
    audio_cb(sound, n);
    st.frame++;
}

API size_t ENTRY(serialize_size)(void) { return sizeof st; }

API bool ENTRY(serialize)(void *data, size_t size)
{
    if (size < sizeof st) return false;
    memcpy(data, &st, sizeof st);
    return true;
}

API bool ENTRY(unserialize)(const void *data, size_t size)
{
    if (size != sizeof st) return false;
    memcpy(&st, data, sizeof st);
    return true;
}

API bool ENTRY(load_game_special)(unsigned type, const struct retro_game_info *info, size_t num)
{
    (void) type;
    return num >= 1 && num <= 2 && load(info, num);
}

API void ENTRY(unload_game)(void)
{
    for (size_t i = 0; i < machines; i++) free(rom[i]);
    machines = 0;
}

API unsigned ENTRY(get_region)(void) { return RETRO_REGION_NTSC; }

/* Save RAM is id 0 for one game, and 0x100 / 0x300 for the first / second of a pair. */
API void *ENTRY(get_memory_data)(unsigned id)
{
    if (id == RETRO_MEMORY_SYSTEM_RAM) return st.ram;
    for (size_t i = 0; i < machines; i++)
        if (id == (machines == 1 ? RETRO_MEMORY_SAVE_RAM : (unsigned) (2 * i + 1) << 8)) return sram_size[i] ? st.sram[i] : NULL;
    return NULL;
}

API size_t ENTRY(get_memory_size)(unsigned id)
{
    if (id == RETRO_MEMORY_SYSTEM_RAM) return machines * RAM;
    for (size_t i = 0; i < machines; i++)
        if (id == (machines == 1 ? RETRO_MEMORY_SAVE_RAM : (unsigned) (2 * i + 1) << 8)) return sram_size[i];
    return 0;
}

#ifndef LINK
unsigned retro_api_version(void) { return RETRO_API_VERSION; }
void retro_init(void) {}
void retro_deinit(void) {}
void retro_cheat_reset(void) {}
void retro_cheat_set(unsigned index, bool enabled, const char *code) { (void) index, (void) enabled, (void) code; }
void retro_set_controller_port_device(unsigned port, unsigned device) { (void) port, (void) device; }
bool retro_load_game(const struct retro_game_info *game) { return load(game, 1); }

void retro_get_system_info(struct retro_system_info *info)
{
    *info = (struct retro_system_info) { NAME, "1.0", EXTENSIONS, false, false };
}
#endif
