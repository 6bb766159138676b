# Builds cartridge-host and the cores for this machine into $(OUT)/natives/<id>/ and $(OUT)/cores/<id>/
# (run by pom.xml). mgba, snes9x and fceumm are Debian's mgba, bsnes-mercury and nestopia cores;
# sameboy carries Debian's gambatte; genesis_plus_gx and mupen64plus_next are stand-ins.
TRIPLET := $(shell gcc -dumpmachine)
ID := linux-$(subst aarch64,arm64,$(shell uname -m))
LIBRETRO := /usr/lib/$(TRIPLET)/libretro
STUBS := ../stubs/cores
CORES := $(OUT)/cores/$(ID)
CC := gcc -O2 -Wall -I/usr/include/libretro-common

all: $(OUT)/natives/$(ID)/cartridge-host $(addprefix $(CORES)/,$(addsuffix _libretro.so,genesis_plus_gx \
	mupen64plus_next sameboy mgba snes9x fceumm))

$(OUT)/natives/$(ID)/cartridge-host: ../src/main/c/cartridge-host.c
	mkdir -p $(@D) && $(CC) -o $@ $< -ldl
$(CORES)/genesis_plus_gx_libretro.so: $(STUBS)/standin.c
	mkdir -p $(@D) && $(CC) -shared -fPIC -DGENESIS -o $@ $<
$(CORES)/mupen64plus_next_libretro.so: $(STUBS)/standin.c
	mkdir -p $(@D) && $(CC) -shared -fPIC -DN64 -o $@ $<
$(CORES)/sameboy_libretro.so: $(STUBS)/sameboy.c $(STUBS)/standin.c $(LIBRETRO)/gambatte_libretro.so
	mkdir -p $(@D) && $(CC) -shared -fPIC -DGAMBATTE='"$(LIBRETRO)/gambatte_libretro.so"' -o $@ $< -ldl
$(CORES)/mgba_libretro.so: $(LIBRETRO)/mgba_libretro.so
$(CORES)/snes9x_libretro.so: $(LIBRETRO)/bsnes_mercury_balanced_libretro.so
$(CORES)/fceumm_libretro.so: $(LIBRETRO)/nestopia_libretro.so
$(CORES)/mgba_libretro.so $(CORES)/snes9x_libretro.so $(CORES)/fceumm_libretro.so:
	mkdir -p $(@D) && cp $< $@
