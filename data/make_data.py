# Writes the game data files of src/main/resources in the layouts that Unit's loaders read
# (big-endian): python3 data/make_data.py src/main/resources
import struct, sys
out = sys.argv[1]
I = lambda *v: struct.pack('>%di' % len(v), *v)
H = lambda *v: struct.pack('>%dh' % len(v), *v)

def template(row, **kv):
    s = [0] * 180
    s[1] = row                       # key of the row (the lookup maps it to this row)
    for k in (12, 14, 129, 149) + tuple(range(170, 179)):
        s[k] = -1                    # no aura, death sound, start-kit cell, skill, spell, kit rows
    s[24] = -1                       # no stat script
    s[73] = s[79] = -256             # no element, no lingering effect (high byte -1)
    s[16] = 256                      # walking speed x1
    s[19], s[20], s[21] = 0, 1, 8    # sprite frames: first, speed, count
    s[23] = 256                      # level 1
    for k, v in kv.items():
        s[int(k[1:])] = v
    return s

# Combat (weights row 0): hit chance out of 25600 from stat 168, damage roll stats 55..56 (1/256 hp).
units = [
    # player: category 0, anim row 0, max hp from its stat script (20 + 2 per level)
    # quick slots: skill 0 (the shot), spell 0 for 5 mp (the damage roll plus stats 69..70: 4-7 hp
    # with the start's sword), one target;
    # a melee hit's status rolls (stats 93 and 96, of 25600): both knock back, 93 alone
    # freezes, 96 alone gives status 67108864
    template(0, s0=0, s2=0, s24=0, s26=2560, s29=0, s32=0, s33=2560, s36=2560, s17=3, s18=4,
             s168=17920, s55=512, s56=1024, s129=0, s149=0, s150=1280, s151=1, s152=1,
             s69=256, s70=512, s93=9600, s96=9600),
    # enemy: category 4 (enemy AI), anim row 1, reward 30 xp, death sound 6; its hits poison
    # (stats 77..80: 1 hp a second for 3 seconds)
    template(1, s0=4, s2=1, s27=7680, s29=2560, s32=2560, s33=0, s36=0, s17=3, s18=5, s14=6,
             s168=12800, s55=256, s56=512, s79=0, s77=256, s78=256, s80=768000, s12=0),
    # ally: category 2 (follows the leader), anim row 0
    template(2, s0=2, s2=0, s29=3840, s32=3840, s33=0, s36=0, s168=12800, s55=256, s56=512),
]
scripts = [
    [[32, 1, 5120, 23, 512],         # script 0: stats[32] = 5120 + stats[23] * 2,
     [55, 1, 512, 23, 0],            # the damage roll 512..1024,
     [56, 1, 1024, 23, 0],
     [55, 3, 1, 0, 0],               # plus what the player's equipment adds (modifier type 1)
     [56, 3, 1, 0, 0]],
]
b = I(len(units)) + b''.join(I(*u) for u in units)
b += I(0)                                                    # points
b += I(len(scripts)) + b''.join(I(len(s)) + b''.join(I(*r) for r in s) for s in scripts)
b += I(0)                                                    # arrangements
b += I(0)                                                    # stat groups
open(out + '/units.bin', 'wb').write(b)

# anim rows: 0 special state, 2 special gate, 3 projectile spec, 5 range, 7/8 flee threshold (of
# max hp) and chance (of 256); row 1, the enemy's, sees 3 tiles and flees below half its hp
anims = [[-1, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0], [-1, 0, 0, 0, 0, 3, 0, 128, 256, 0, 0]]
open(out + '/anims.bin', 'wb').write(I(len(anims)) + b''.join(I(*a) for a in anims))

# layout rows: animation id per direction
layouts = [[r * 8 + d for d in range(8)] for r in range(11)]
DIRS = 0x377                         # every d-pad bit
states = {}
def state(n, row, loop, flags, action, triggers=()):
    states[n] = ([row, loop, flags, -1, -1], action, list(triggers))
for n in range(53):                  # any other state plays once and returns to idle
    state(n, 0, 0, 0, [0, 14, 0, 0])
state(0, 0, 1, 1048576, [0, 14, 0, 0])                       # spawn: idle at once
state(14, 0, 1, 48, [-1, 0, 0, 0], [                        # idle: hit statuses act, trail fades
    [DIRS, 7, 666, 0, 0],                                    # a direction bit steps
    [16384, 9, 0, 0, 0],                                     # first button: melee
    [4096, 8, 0, 0, 0],                                      # centre button: quick slot 0, skill
    [8192, 8, 1, 0, 0]])                                     # second button: quick slot 1, spell
state(52, 1, 0, 81, [0, 14, 0, 0])                           # step: moving, leaves a trail
for n in (26, 27, 30, 33):                                   # melee: strike when the swing ends;
    state(n, 2, 0, 32, [11, 14, 0, 0])                       # a hit's statuses act on a swing
state(31, 3, 0, 0, [12, 14, 0, 0])                           # shoot: fire when the draw ends
for n in (13, 15, 16):                                       # knocked back: moving, then idle
    state(n, 10, 0, 65, [0, 14, 0, 0])
state(40, 5, 0, 2097152, [15, 41, 0, 0])                     # cast: a bolt, sparks round the caster
states[40][0][3] = 90                                        # the sparks' particle
state(41, 6, 0, 0, [3, 14, 0, 0])                            # recover: the spell is ready again
state(42, 5, 0, 0, [14, 41, 0, 0])                           # quake: strike every foe in the area
state(8, 4, 0, 2, [0, 6, 0, 0])                              # death: then dying
state(6, 4, 1, 2, [-1, 0, 0, 0])                             # dying: fade out, or the player's end
b = I(len(layouts)) + b''.join(H(*r) for r in layouts) + I(len(states))
for n in range(len(states)):
    a, act, trig = states[n]
    b += I(*a) + I(*act) + I(len(trig)) + b''.join(I(*t) for t in trig) + I(0)
open(out + '/states.bin', 'wb').write(b)

# lookup: spell tables C, A, B (action state, message (1 none), area, projectile spec, round) and
# the 9-row spell flag table (row, flag, table: 0 A, 1 B, 2 C, 3 none)
spells = [[40, 1, 3, 0, -1],                 # spell 0: a bolt, state 40, no message, area 3
          [42, 7, 2, 0, -1]]                 # spell 1: a quake on every foe within 2, message 7
flags = [[0, 1, 0], [1, 1, 0]] + [[-1, 1, 3]] * 7
b = I(0) + I(len(spells)) + b''.join(I(*r) for r in spells) + I(0)
b += I(len(flags)) + b''.join(I(*f) for f in flags)
open(out + '/lookup.bin', 'wb').write(b)
