/*
 * Stand-in for the SameBoy libretro core. A single Game Boy game goes to Debian's gambatte core,
 * carried inside this file and loaded from memory; its model follows sameboy_model as far as
 * gambatte allows (Game Boy Color: Auto, picked from the cartridge; otherwise GB, as gambatte has
 * no Super Game Boy) and sameboy_mono_palette picks its nearest palette. Two linked Game Boys
 * (subsystem gb_link_2p) run on the stand-in machine of standin.c, side by side.
 */
#define _GNU_SOURCE
#define LINK
#define API static
#define ENTRY(name) link_##name
#include "standin.c"
#include <dlfcn.h>
#include <stdio.h>
#include <sys/mman.h>
#include <unistd.h>

__asm__(".pushsection .rodata\n.balign 16\n.globl gambatte_so\n.hidden gambatte_so\ngambatte_so:\n"
        ".incbin \"" GAMBATTE "\"\n.globl gambatte_end\n.hidden gambatte_end\ngambatte_end:\n.popsection");
extern const char gambatte_so[], gambatte_end[];

#define FUNCTIONS(X) X(set_environment) X(set_video_refresh) X(set_audio_sample) X(set_audio_sample_batch) \
    X(set_input_poll) X(set_input_state) X(init) X(deinit) X(api_version) X(get_system_info) \
    X(get_system_av_info) X(set_controller_port_device) X(reset) X(run) X(serialize_size) X(serialize) \
    X(unserialize) X(cheat_reset) X(cheat_set) X(load_game) X(unload_game) X(get_region) \
    X(get_memory_data) X(get_memory_size)
#define POINTER(name) static __typeof__(retro_##name) *gb_##name;
FUNCTIONS(POINTER)

static bool linked;

__attribute__((constructor)) static void open_gambatte(void)
{
    char path[64];
    int fd = memfd_create("gambatte_libretro.so", MFD_CLOEXEC);
    if (write(fd, gambatte_so, (size_t) (gambatte_end - gambatte_so)) != gambatte_end - gambatte_so) perror("sameboy");
    snprintf(path, sizeof path, "/proc/self/fd/%d", fd);
    void *lib = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    close(fd);
    if (!lib) fprintf(stderr, "sameboy: %s\n", dlerror());
#define FIND(name) gb_##name = dlsym(lib, "retro_" #name);
    FUNCTIONS(FIND)
}

static const char *variable(const char *key)
{
    struct retro_variable var = { key, NULL };
    return env(RETRO_ENVIRONMENT_GET_VARIABLE, &var) ? var.value : NULL;
}

/* Answers gambatte's model and palette from SameBoy's options; everything else goes to the host. */
static bool gambatte_environment(unsigned cmd, void *data)
{
    static const char *const palettes[][2] = { { "lime", "GBC - Green" }, { "greyscale", "GBC - Grayscale" },
                                               { "olive", "GBC - Dark Green" }, { "teal", "GBC - Blue" } };
    struct retro_variable *var = data;
    if (cmd != RETRO_ENVIRONMENT_GET_VARIABLE) return env(cmd, data);
    const char *model = variable("sameboy_model"), *palette = variable("sameboy_mono_palette"), *mine = NULL;
    if (!strcmp(var->key, "gambatte_gb_hwmode") && model) mine = strcmp(model, "Game Boy Color") ? "GB" : "Auto";
    for (int i = 0; palette && i < 4; i++)
        if (!strcmp(palette, palettes[i][0]))
        {
            if (!strcmp(var->key, "gambatte_gb_colorization")) mine = "internal";
            if (!strcmp(var->key, "gambatte_gb_internal_palette")) mine = palettes[i][1];
        }
    if (!mine) return env(cmd, data);
    var->value = mine;
    return true;
}

void retro_set_environment(retro_environment_t cb)
{
    static const struct retro_subsystem_memory_info memory[] = { { "srm", 0x100 }, { "srm", 0x300 } };
    static const struct retro_subsystem_rom_info roms[] = {
        { "Game Boy #1", "gb|gbc", false, false, false, &memory[0], 1 },
        { "Game Boy #2", "gb|gbc", false, false, false, &memory[1], 1 } };
    static const struct retro_subsystem_info subsystems[] = { { "2 Player Game Boy Link", "gb_link_2p", roms, 2, 0x101 }, { 0 } };
    link_set_environment(cb);
    gb_set_environment(gambatte_environment);
    cb(RETRO_ENVIRONMENT_SET_SUBSYSTEM_INFO, (void *) subsystems);
}

/* The callbacks go to both; everything else to gambatte, or to the pair once it is loaded. */
#define BOTH(name, type) void retro_##name(type cb) { link_##name(cb); gb_##name(cb); }
BOTH(set_video_refresh, retro_video_refresh_t)
BOTH(set_audio_sample, retro_audio_sample_t)
BOTH(set_audio_sample_batch, retro_audio_sample_batch_t)
BOTH(set_input_poll, retro_input_poll_t)
BOTH(set_input_state, retro_input_state_t)
#define PICK(name, ...) (linked ? link_##name(__VA_ARGS__) : gb_##name(__VA_ARGS__))

unsigned retro_api_version(void) { return gb_api_version(); }
void retro_init(void) { gb_init(); }
void retro_deinit(void) { gb_deinit(); }
void retro_get_system_info(struct retro_system_info *info) { gb_get_system_info(info); }
void retro_cheat_reset(void) { gb_cheat_reset(); }
void retro_cheat_set(unsigned index, bool enabled, const char *code) { gb_cheat_set(index, enabled, code); }
void retro_set_controller_port_device(unsigned port, unsigned device) { if (!linked) gb_set_controller_port_device(port, device); }
bool retro_load_game(const struct retro_game_info *game) { return gb_load_game(game); }
bool retro_load_game_special(unsigned type, const struct retro_game_info *info, size_t num)
{
    return linked = type == 0x101 && num == 2 && link_load_game_special(type, info, num);
}
void retro_unload_game(void) { PICK(unload_game); linked = false; }
void retro_get_system_av_info(struct retro_system_av_info *info) { PICK(get_system_av_info, info); }
void retro_reset(void) { PICK(reset); }
void retro_run(void) { PICK(run); }
size_t retro_serialize_size(void) { return PICK(serialize_size); }
bool retro_serialize(void *data, size_t size) { return PICK(serialize, data, size); }
bool retro_unserialize(const void *data, size_t size) { return PICK(unserialize, data, size); }
unsigned retro_get_region(void) { return PICK(get_region); }
void *retro_get_memory_data(unsigned id) { return PICK(get_memory_data, id); }
size_t retro_get_memory_size(unsigned id) { return PICK(get_memory_size, id); }
