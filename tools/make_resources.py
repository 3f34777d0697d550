#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources: blank placeholder images, the
string table s.bin, the animation data a.bin-d.bin, the sound bank and tunes, and the stage files.
Run it from the project's root: python3 tools/make_resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- images: one flat colour each, as large as the largest rectangle cut from it ----

def png(w, h, rgba):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


IMAGES = {
    '/logo.png': (146, 40, (200, 30, 30, 255)),
    '/logo2.png': (96, 40, (30, 30, 200, 255)),
    '/UI/stateItem.png': (331, 34, (90, 90, 90, 255)),
    '/UI/numbers.png': (267, 15, (240, 240, 240, 255)),
    '/UI/ui.png': (214, 264, (70, 110, 160, 255)),
    '/UI/shouye.png': (176, 208, (40, 60, 40, 255)),
    '/item.png': (83, 48, (230, 200, 40, 255)),
    '/item1.png': (42, 15, (255, 255, 255, 255)),
    '/fg.png': (97, 112, (150, 100, 50, 255)),
    '/npc.png': (56, 40, (120, 160, 120, 255)),
    '/player.png': (50, 49, (40, 200, 255, 255)),
    '/enemies.png': (50, 40, (230, 60, 60, 255)),
    '/boss.png': (199, 97, (160, 40, 200, 255)),
    '/map/bg1.png': (128, 64, (60, 70, 80, 255)),
    '/map/bg2.png': (128, 64, (80, 70, 60, 255)),
    '/map/First.png': (176, 208, (20, 30, 60, 255)),
    '/map/Last.png': (176, 208, (60, 20, 20, 255)),
    '/End.png': (176, 208, (0, 0, 0, 0)),
}

# ---- the string table ----

TEXTS = [
    '是否开启声音？^',
    '开始游戏', '游戏设置', '游戏帮助', '最佳记录', '关于游戏', '退出游戏',
    '继续游戏', '游戏设置', '游戏帮助', '退出本关',
    '选择关卡', '新的游戏', '开始新游戏将重置^关卡进度，^确定吗？^',
    '声音', '是', '否',
    '按键说明', '游戏规则', '状态图示', '过关评价',
    '时间', '得分', '评价',
    '游戏简介', '故事背景',
    '过关结算', '用时', '金币', '敌人', '总分', '评价',
    '游戏结束', '金币不足，无法续关', '确定退出游戏吗？', '确定', '返回', '继续',
    # 38: help, keys (6 pages)
    '左右键/4、6：行走^连按两下：奔跑^下键/8：蹲下^蹲下时左右：潜行^上键/2：跳跃、攀爬^'
    '开门、躲藏、上梯^确定键/5：投掷，^贴近敌人可擒拿^0键：瞄准，上下键^调整方向，再按0收起^'
    '蹲在崖边按下键：^可悬挂在崖边^左软键：确认^右软键：暂停^',
    # 39: help, rules (35 pages)
    '潜入黑风寨，找回^被夺走的秘笈残页。^每关藏有四张残页，^全部集齐后走到^出口的旗帜处，^'
    '即可过关。^^守卫会站岗、巡逻^或来回转身。^只要你在他的^正前方，又没有^墙壁遮挡，^'
    '就会被他发现。^被发现后守卫^会举枪瞄准，^随即开火。^被击中一次，^生命减少一半，^'
    '被击中两次即倒下。^^躲进暗处或藏进^箱子里，守卫就^看不见你。^石子落地的声响^'
    '会惊动附近的守卫。^^投出的石子击中^守卫可将其击倒，^有的守卫要打两次。^悬吊的重物被^'
    '击落后，会砸晕或^砸倒下面的守卫。^贴近守卫按确定键^可将其擒住。^^楼梯和铁链可以^攀爬，门通往^室内与室外。^^倒下后若有五枚^'
    '金币，可从本屏^继续，否则重来。^祝你马到成功！^',
    # 40: help, status icons (19 pages); the icons stand on lines 0, 2, 4, 6, 8, 10, 12, 14, 17, 20, 23
    '　　　警戒灯下亮：^　　　四周安全^　　　警戒灯上亮：^　　　守卫已警觉^　　　平常状态^^'
    '　　　藏身中，守卫^　　　看不见你^　　　被砸晕，暂时^　　　无法行动^　　　被击中^^'
    '　　　倒下^^　　　生命：中弹一次^　　　减少一半，^　　　两次即倒下^　　　残页：每关^'
    '　　　四张，集齐^^　　　　　　用时^　　　　　　越快越好^^　　　金币：^　　　每枚250分^^'
    '五枚金币可续关^',
    # 41: help, awards (4 pages); the award icons stand on lines 0, 4 and 8
    '　　鬼神：击倒本关^所有的守卫，^即得此评价。^^　　擒王：擒住本关^所有的守卫，^即得此评价。^^'
    '　　无影：不碰任何^守卫，悄然过关，^即得此评价。^评价记入最佳记录^',
    # 42: about, the game (8 pages)
    '横版潜行动作游戏^^潜入敌营^夺回秘笈残页^^四座关卡^躲藏、攀爬、投掷^擒拿与智取^^版本 1.0^^'
    '操作方法请见^游戏帮助^^祝您游戏愉快^谢谢使用^',
    # 43: about, the story (35 pages)
    '江湖之上，青云^山庄以一部《影^踪诀》闻名天下。^此诀不重刚猛，^专讲藏形匿迹、^以静制动。^^'
    '某年深秋，黑风寨^寨主率众夜袭山庄，^抢走秘笈，又将^它撕作四份残页，^分藏于寨中各处，^'
    '叫人无从寻起。^^老庄主身负重伤，^临终前将少主^阿影唤到床前，^嘱咐他务必夺回^残页，^'
    '重振山庄。^^阿影自幼随师父^习练潜行之术，^身手轻捷，^却从未真正^下过山。^^'
    '这一次，他要孤身^潜入戒备森严的^黑风寨，穿过^前院、地牢、^后山与大殿，^'
    '在守卫的眼皮底下^找回全部残页，^再与寨主一决高下。^^夜色渐深，^阿影背起行囊，^独自下山。^^江湖路远，^且看少年如何^以影破风。^',
    '重置', '提示信息', '开', '关',
    # 48-52: dialog 0
    '阿影：站住！把秘笈交出来！',
    '寨主：哈哈，青云山庄的小娃娃，也敢追到这里？',
    '阿影：你夜袭山庄，抢走《影踪诀》，今日必要讨回！',
    '寨主：秘笈已被我撕作四份残页，藏在寨中各处。',
    '寨主：有本事，就自己去找吧！',
    # 53-58: dialog 1
    '阿影：这里就是黑风寨……',
    '阿影：守卫这么多，硬闯只怕寡不敌众。',
    '守卫：什么人？好像有动静！',
    '阿影：（躲进暗处）……',
    '守卫：原来是只野猫。',
    '阿影：师父说过，藏身暗处，伺机而动。',
    # 59-60: dialog 2
    '阿影：扔块石子，引开他们。',
    '守卫：那边有声音！快去看看！',
    # 61-65: dialog 3
    '阿影：趁现在！',
    '阿影：残页一共四张，集齐了才能找寨主算账。',
    '阿影：路上的金币也别落下，说不定用得上。',
    '阿影：能不惊动守卫最好，实在不行……',
    '阿影：就把他们一个个擒下！',
    # 66-68: dialog 5
    '寨主：你竟然集齐了四张残页！',
    '阿影：你作恶多端，今日便是你的末日！',
    '寨主：好大的口气，接招吧！',
    # 69-70: dialog 6
    '寨主：黑风掌！',
    '阿影：影踪步法，看你打得着！',
    # 71-72: dialog 7
    '阿影：残页上的最后一式……',
    '阿影：影踪诀·无影掌！',
    # 73-75: dialog 8
    '寨主：啊——！',
    '寨主：怎么可能……我竟败给了一个娃娃……',
    '阿影：秘笈归还山庄，黑风寨就此散了吧。',
    # 76-77: dialog 9
    '阿影：师父，弟子幸不辱命。',
    '阿影：回山庄去吧。',
    '（全剧终）',
    # 79-82: ranks for flagValue 0-3
    '合格', '鬼神', '擒王', '无影',
    # 83: the intro scroll
    '江湖传闻，青云山庄的武学秘笈《影踪诀》一夜之间被黑风寨抢走，撕作四份残页，藏于寨中。'
    '少主阿影奉师命孤身追去，誓要夺回残页，重振山庄。',
    '确定清除全部记录吗？',
    # 85-130: the closing scroll, one line each
    '黑风寨一战之后，', '寨中群龙无首，', '喽啰们各自散去。', ' ', '阿影带着四张残页', '回到了青云山庄。',
    '残页重新装订成册，', '《影踪诀》终于', '失而复得。', ' ', '山庄上下张灯结彩，', '江湖中人也纷纷',
    '前来道贺。', ' ', '可阿影明白，', '真正的功夫', '不在秘笈之中，', '而在一次次', '屏息静候的耐心里。',
    ' ', '从此以后，', '江湖上多了一个', '来去无踪的身影。', ' ', ' ', '—— 制作 ——', ' ', '策划', '开发组', ' ',
    '程序', '开发组', ' ', '美术', '开发组', ' ', '音乐', '开发组', ' ', '测试', '开发组', ' ', ' ', '感谢游玩',
    ' ', '全剧终',
    '花费5枚金币^从本屏继续吗？^',
]
STAGE_TEXTS = [  # 132 on, named by the stages' script tables
    '阿影：这里便是黑风寨的前院。守卫虽然还没出现，也得处处小心。',
    '阿影：暗处可以藏身，箱子可以钻进去，门后另有屋子。残页一共四张，一张也不能少。',
    '按上键跳起，可以抓住崖边',
]


def string_table():
    texts = TEXTS + STAGE_TEXTS
    assert len(TEXTS) == 132, len(TEXTS)
    out = struct.pack('>H', len(texts))
    for t in texts:
        b = t.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


# ---- animation data ----

def sheet(rects, anims):
    """rects: (x, y, w, h) in the image, one frame each, drawn with its bottom centre on the actor.
    anims: one list of (frame, dx, dy) steps per code."""
    out = struct.pack('<H', len(rects))
    for x, y, w, h in rects:
        out += struct.pack('<hhBB', x, y, w, h)
    out += struct.pack('<H', len(rects))
    for i, (x, y, w, h) in enumerate(rects):
        out += struct.pack('<BHbxbxB', 1, i, -(w // 2), -h, 0)
    out += struct.pack('<B', len(anims))
    for steps in anims:
        assert steps
        out += struct.pack('<HHB', 0, 0, len(steps))
        for frame, dx, dy in steps:
            out += struct.pack('<Hbb', frame, dx, dy)
    return out


def hold(frame, n):
    return [(frame, 0, 0)] * n


def move(frame, n, dx, dy=0):
    return [(frame, dx, dy)] * n


def path(frame, moves):
    return [(frame, dx, dy) for dx, dy in moves]


# frames: 0 stand 12x40, 1 crouch 12x29, 2 hang 12x49, 3 run 14x40
PLAYER = sheet([(0, 0, 12, 40), (12, 0, 12, 29), (24, 0, 12, 49), (36, 0, 14, 40)], [
    hold(0, 1),                                   # 0 stand
    hold(1, 1),                                   # 1 crouch
    move(0, 4, -3),                               # 2 walk
    move(1, 4, -2),                               # 3 crouch-walk
    move(3, 4, -6),                               # 4 run
    hold(2, 1),                                   # 5 hang from a ledge
    move(0, 2, -2, -2),                           # 6 stairs up
    move(0, 2, -2, 2),                            # 7 stairs down
    hold(0, 1),                                   # 8 aim standing
    hold(1, 1),                                   # 9 aim crouching
    hold(0, 1),                                   # 10 hidden
    path(0, [(0, 4), (0, 6), (0, 8)]),            # 11 falling: holds its last step
    hold(0, 1),                                   # 12 still on stairs
    hold(0, 1),                                   # 13 still on a chain
    move(0, 2, 0, -2),                            # 14 climb up
    move(0, 2, 0, 2),                             # 15 climb down
    hold(0, 1),                                   # 16
    hold(0, 4),                                   # 17 recover, standing
    hold(1, 4),                                   # 18 recover, crouching
    hold(0, 4),                                   # 19 throw standing
    hold(1, 4),                                   # 20 throw crouching
    hold(0, 4),                                   # 21 hit standing
    hold(1, 4),                                   # 22 hit crouching
    hold(0, 6),                                   # 23 through a door
    hold(0, 4),                                   # 24 catch
    hold(1, 30),                                  # 25 stunned
    hold(1, 12),                                  # 26 death
    hold(0, 1),                                   # 27
    path(0, [(-2, 2), (-2, 4)]),                  # 28 step off an edge
    path(0, [(0, -6), (-1, -5), (-1, -4), (-1, -3), (-1, -2), (-1, -1), (-1, 0), (-1, 2), (-1, 4), (-1, 6)]),  # 29 jump
    hold(1, 2),                                   # 30 land
    hold(1, 4),                                   # 31 into a hiding object
    hold(1, 1),                                   # 32 inside it
    path(0, [(0, -6), (0, -4), (0, -2)]),         # 33 out of it
    path(2, [(7, 0), (0, 10), (0, 10), (0, 10), (0, 10), (0, 10)]),  # 34 let down to hang
    move(0, 12, 6),                               # 35 cutscene walks
    move(0, 12, -5),                              # 36
    move(0, 12, 2),                               # 37
    move(0, 12, -4),                              # 38
    move(0, 12, 8),                               # 39
    move(0, 12, 4),                               # 40
    move(0, 12, -3),                              # 41
    move(0, 20, -5),                              # 42
    path(0, [(0, -10), (0, -10), (0, -10), (0, -10), (-7, -10)]),  # 43 climb up from hanging
    path(0, [(0, -8), (-6, -8)]),                 # 44 climb onto a step
])


def enemy(walk):
    # frames: 0 stand 12x40, 1 crouch 12x29, 2 lying 30x15
    return sheet([(0, 0, 12, 40), (12, 0, 12, 29), (0, 25, 30, 15)], [
        hold(0, 40),                              # 0 stand
        hold(1, 20),                              # 1 crouch
        hold(0, 8),                               # 2 shoot standing
        hold(1, 8),                               # 3 shoot crouching
        move(0, 4, 2),                            # 4 hit
        hold(2, 4),                               # 5 dead
        hold(2, 40),                              # 6 hit by a falling object
        hold(0, 1),                               # 7
        move(0, 4, walk),                         # 8 patrol walk
        move(1, 4, 2),                            # 9 hit
        hold(0, 1),                               # 10
        hold(0, 6),                               # 11 react
        hold(0, 4),                               # 12 alert
        hold(0, 6),                               # 13 react
        hold(1, 30),                              # 14 behaviour 3's loop
        hold(0, 4),                               # 15 turn
        hold(1, 2),                               # 16 caught
        hold(0, 8),                               # 17 alerted
    ])


BOSS = sheet([(0, 0, 16, 44), (16, 0, 16, 30), (32, 0, 36, 16)], [
    move(0, 12, 4),                               # 0 cutscene codes
    move(0, 12, -4),
    move(0, 12, 3),
    move(0, 12, -3),
    move(0, 12, -5),
    hold(2, 12),                                  # 5 down
    move(0, 12, 3),
    hold(0, 70),                                  # 7 phase 8's flash runs over its steps 41-66
    move(0, 20, 3),                               # 8 as long as the player's 42: phase 9 ends with the shorter
    move(0, 12, -2),
    move(0, 70, 1),                               # 10 as long as 7, which plays beside it in phase 8
    move(0, 12, -3),
    hold(0, 4),                                   # 12 alert
    hold(0, 6),                                   # 13 react
    hold(1, 30),                                  # 14 loop
    hold(0, 4),                                   # 15 turn
    hold(1, 2),                                   # 16 caught
    hold(0, 8),                                   # 17 alerted
])


# ---- sounds ----

def wav(freq, ms):
    n = 8000 * ms // 1000
    data = bytes(128 + int(90 * math.sin(2 * math.pi * freq * i / 8000) * (1 - i / n)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + data)


def sound_bank(sounds):
    out = bytes([len(sounds)])
    for s in sounds:
        out += bytes([(len(s) >> 16) & 255, 0, (len(s) >> 8) & 255, len(s) & 255])
    return out + b''.join(sounds)


def midi(notes):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'
    for note in notes:
        ev += bytes([0, 0x90, note, 96, 0x60, 0x80, note, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---- stages ----

def stage(start, exit_, counts, flag, tables, outside, inside):
    """start, exit_: (layer, x, y); tables: the rows of each table in Level.loadLevel's order;
    outside, inside: the two layers' tile rows."""
    s = struct.pack('>bhh', *start) + struct.pack('>bhh', *exit_) + bytes(counts) + struct.pack('>hhh', *flag, 0)
    formats = ['>BHH'] * 5 + ['>BHHHH'] * 2 + ['>BHHB', '>bhhbbbbbb', '>BHHB', '>BHHB', '>BHHHBBB']
    for fmt, rows in zip(formats, tables):
        s += struct.pack('>h', len(rows)) + b''.join(struct.pack(fmt, *r) for r in rows)

    def layer(rows, head):
        return head + bytes(t for row in rows for t in row)
    h, w = len(outside), len(outside[0])
    return s, layer(outside, struct.pack('>HH', w, h)), layer(inside, b'\0' * 4)


WALL, AIR = 1, 8


def tiles(art):
    """'#' wall, '.' open; each row of the art is a row of tiles."""
    return [[WALL if c == '#' else AIR for c in row] for row in art]


# stage 1: four screens across, the outside (layer 0) and a room behind the door (layer 1)
STAGE1_OUT = [
    '............................................',
    '............................................',
    '............................................',
    '............................................',
    '............................................',
    '............................................',
    '............................................',
    '....................#####...................',
    '............###.....#####...................',
    '....................#####...................',
    '....................#####...................',
    '############################################',
    '############################################',
]
STAGE1_IN = ['#' * 44] * 2 + ['#.........#' + '#' * 33] * 3 + ['#.....####' + '#' * 34] + ['#.........#' + '#' * 33] * 5 + ['#' * 44] * 2


def stage1():
    tables = [
        [(0, 88, 176), (0, 408, 176), (0, 576, 176)],     # hiding places
        [(0, 152, 176), (1, 152, 176)],                   # the door, on both layers
        [(0, 120, 176)],                                  # a box to hide in
        [(0, 624, 100)],                                  # falling group
        [(0, 280, 100), (0, 472, 84)],                    # falling objects
        [(1, 104, 176, 104, 80)],                         # chain
        [(0, 264, 176, 328, 112)],                        # stairs
        [(0, 40, 96, 9), (0, 216, 176, 0), (0, 600, 60, 12), (1, 40, 176, 4)],  # scenery
        [(0, 472, 175, 32, 0, 1, 4, 0, 0), (0, 624, 175, 0, 0, 2, 2, -1, 1)],   # enemies
        [(0, 65535, 0, 0), (0, 224, 176, 1), (0, 72, 176, 2), (0, 600, 176, 3), (1, 40, 176, 4),
         (0, 40, 176, 5), (0, 104, 176, 6), (0, 136, 176, 7)],  # coins
        [(1, 136, 80, 0), (0, 344, 112, 1), (0, 512, 176, 2), (0, 544, 176, 3)],  # pages
        [(0, 56, 176, 132, 2, 0, 0), (0, 296, 176, 134, 1, 2, 1)],  # text triggers
    ]
    return stage((0, 24, 175), (0, 648, 175), (1, 1, 1, 1), (648, 176), tables, tiles(STAGE1_OUT), tiles(STAGE1_IN))


def plain_stage(kind, behaviour, room):
    """Stages 2-4: four screens of floor, one guard standing with his back to the start, a page a
    screen; with room, the third page lies in a room behind a door on screen 2."""
    out = tiles(['.' * 44] * 11 + ['#' * 44] * 2)
    inside = tiles(['#' * 44] * 2 + ['#' * 22 + '#.........#' + '#' * 11] * 9 + ['#' * 44] * 2)
    third = (1, 400, 176, 2) if room else (0, 456, 176, 2)
    doors = [(0, 440, 176), (1, 440, 176)] if room else []
    tables = [[], doors, [], [], [], [], [], [(0, 120, 176, 3)],
              [(0, 300, 175, 0, 0, kind, behaviour, -1, 0)],
              [(0, 160, 176, 0), (0, 600, 176, 1)],
              [(0, 88, 176, 0), (0, 240, 176, 1), third, (0, 616, 176, 3)], []]
    return stage((0, 24, 175), (0, 648, 175), (1, 1, 1, 1), (648, 176), tables, out, inside)


def main():
    for name, (w, h, rgba) in IMAGES.items():
        write(name, png(w, h, rgba))
    write('/s.bin', string_table())
    write('/a.bin', PLAYER)
    write('/b.bin', enemy(-2))
    write('/c.bin', enemy(-3))
    write('/d.bin', BOSS)
    write('/sound.bin', sound_bank([wav(880, 120), wav(440, 100), wav(660, 150), wav(220, 200)]))
    write('/0.mid', midi([60, 64, 67, 72, 67, 64, 60]))
    write('/1.mid', midi([72, 71, 69, 67, 65, 64, 62, 60]))
    write('/2.mid', midi([64, 62, 60, 55]))
    for n in range(1, 5):
        stg, out, inn = [stage1(), plain_stage(2, 0, True), plain_stage(1, 1, False), plain_stage(3, 0, False)][n - 1]
        write('/map/lv%d.stg' % n, stg)
        write('/map/lv%dout.MAP' % n, out)
        write('/map/lv%din.MAP' % n, inn)


if __name__ == '__main__':
    main()
