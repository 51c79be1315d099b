#!/usr/bin/env python3
"""Stand-in for the shop's web server, which cannot be had. Python 3 standard library only.

Start: python3 stubs/shop/server.py [port]   (default 8089, binds 127.0.0.1; the app uses http://localhost:8089)
Serves what the app calls (../../../shared/inventory/server-api.md §8.2): JSON under /api/, config.xml and
menu.xml, any other site path with page2api=1 (link resolver: /, /product/<id>, /category/<id>, /article/<id>,
/page/<id>, /brand/<id>, /search?q=), generated placeholder images and a dummy video under /static/
(name_<W>x.ext = name.ext at width W). Data: catalogue.json beside this file; state lives in memory.
Private key: header X-Private-Key or param private_key. Success carries "error": null; errors are
{"error": "...", "error_code": N}; all at HTTP 200. Stand-in routes for tests:
GET /stub/sms?mobile=<m> -> {"error": null, "code": "1234"} (the SMS that was not sent),
GET /stub/bank?paid=1|0 (the fake bank pays or not; default not), GET /stub/site?min_version=&last_version=.
GET /stub/received -> {"devices": [{reg_id, device_model, version, user}], "seen": [message ids], "suggestions": [texts]}
(what the app sent that no API route gives back).

GET /api/product?id=<id> (ProductPage) ->
{"error": null, "item": {"id": "1", "title": str, "subtitle": str, "text": str (HTML), "thumb": URL,
 "price": "9800000", "old_price": "0" | "10500000", "product_status": int (0 none, 1 on sale, 2 soon, 3 ended, 4 call),
 "unit": str ("" = count), "images_url": "http://HOST/static/products/", "images": ["p1-1.png", ...],
 "video": URL | "", "wished": bool, "comments": int, "page_id": "111", "brand_id": "1" | "0", "brand_name": str,
 "variants": [{"id": "101", "title": str, "price": "9800000", "status": bool}],
 "details": [{"type": "title" | "yesno" | "text", "label": str, "value": str}], "related_query": "&relateto=1"}}
 unknown id -> {"error": "...", "error_code": 404}

GET /api/search?q=<text> (SearchActivity; titles containing q, up to 10 of each) ->
{"error": null, "products": [{"id": "1", "title": str, "image": URL}],
 "pages": [{"id": "11", "title": str, "image": URL}], "brands": [{"id": "1", "title": str, "image": URL}]}
"""
import base64, html, json, os, re, secrets, struct, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, quote, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIG = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'config.xml')
C = json.load(open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8'))
APP = 'com.brareza.doorehami'
LOCK = threading.Lock()
SITE = dict(C['site'])
PAGES = {p[0]: {'id': p[0], 'parent': p[1], 'title': p[2], 'order': p[3]} for p in C['pages']}
INFO = {p['id']: p for p in C['info_pages']}
BRANDS = {b[0]: {'id': b[0], 'name': b[1], 'slug': b[2]} for b in C['brands']}
ARTS = {a['id']: a for a in C['articles']}
STATES = {s['id']: s for s in C['states']}
CITIES = {c[0]: (c[1], s['id']) for s in C['states'] for c in s['cities']}
PROD = {}
for p in C['products']:
    p['variants'] = [dict(zip(('id', 'title', 'price', 'status'), v)) for v in p.get('variants', [])]
    p['date'] = 1704067200 + p['id'] * 86400
    PROD[p['id']] = p
USERS = {u['id']: u for u in C['users']}
ADDR, SEQ = {}, {'addr': 0, 'order': 1000, 'comment': 0, 'user': 100, 'alarm': 0}
for u in USERS.values():
    for a in u.pop('addresses', []):
        SEQ['addr'] += 1
        ADDR[SEQ['addr']] = dict(a, id=SEQ['addr'], user=u['id'])
COMMENTS = []
for c in C['comments']:
    SEQ['comment'] += 1
    COMMENTS.append(dict(c, id=SEQ['comment']))
BASKETS, ORDERS, WISH, ALARMS, DEVICES, SEEN, SMS, SUGGEST = {}, [], {}, [], [], set(), {}, []
BANK = {'paid': False}


def seq(k):
    SEQ[k] += 1
    return SEQ[k]


def num(v, d=0):
    try:
        return int(str(v).strip())
    except ValueError:
        return d


def ok(**kw):
    return dict(error=None, **kw)


def err(msg, code):
    return {'error': msg, 'error_code': code}


E401 = err('ابتدا وارد حساب کاربری شوید', 401)


def vtuple(v):
    return tuple(int(x) for x in re.findall(r'\d+', v or '')) or (0,)


def descendants(pid):
    out, todo = set(), [pid]
    while todo:
        x = todo.pop()
        out.add(x)
        todo += [k for k, p in PAGES.items() if p['parent'] == x]
    return out


class Req:
    def __init__(s, method, params, base, body):
        s.m, s.p, s.base, s.body = method, params, base, body
        s.key = s.p.get('private_key') or ''
        s.user = next((u for u in USERS.values() if s.key and u.get('key') == s.key), None)

    def st(s, folder, name):
        return '%s/static/%s/%s' % (s.base, folder, name)

    def link(s, u):
        return s.base + u if u.startswith('/') else u

    def x(s, text):
        return text.replace('{site}', s.base)


API = {}


def api(*names):
    def d(f):
        for n in names:
            API[n] = f
        return f
    return d


# ---- site, config, menu, device
@api('info')
def info(r):
    if r.key and not r.user:
        return err('حساب کاربری شما حذف شده است', 401)
    v = vtuple(r.p.get('version'))
    upd = '2' if v < vtuple(SITE['min_version']) else '1' if v < vtuple(SITE['last_version']) else '0'
    now = str(int(time.time()))
    cfg = str(int(os.path.getmtime(CONFIG))) if os.path.exists(CONFIG) else '1'
    return ok(update_version=upd, menu_update=SITE['menu_update'], config_update=cfg, page_update=SITE['page_update'],
              update=SITE['update'], domain=SITE['domain'], id=SITE['id'], plan=SITE['plan'], root=SITE['root'],
              status=SITE['status'], time=now, title=SITE['title'], url=r.base, server_time=now, timezone=SITE['timezone'])


MIN_CONFIG = '''<?xml version="1.0" encoding="utf-8"?>
<config>
<global_config number_item_page="10" category_product_type_default="double" category_list_type="normal"
 category_list_show_subchilds="true" global_theme="advanced" login_method="normal_method" show_score="true"
 payment_in_internal_browser="false" article_html_in_webview="false" send_extrainfo_on_comment="true"
 home_toolbar_title="text" banner_brands_theme="normal" expandable_list_seconnd_level="true"
 category_products_show_all_products="false" animation_tnumb_scroll="false" fit_screen_thumbs="true" has_offTag="true"
 change_scrolling_category_image_theme="false" google_analytic="false" ga_trackingId=""/>
<home_items>
<item show="true" type="slider" query="slider?place=home"/>
<item show="true" type="banners" query="banners?place=home"/>
<item show="true" type="product" key="new" title="جدیدترین‌ها" theme="normal" items_theme="normal" margin_side="0" margin_top="5" margin_bottom="5" sort="date" order="desc" limit="10"/>
</home_items>
<category_items>
<item show="true" type="slider" query="slider?place=category"/>
<item show="true" type="banners" query="banners?place=category&amp;page_id="/>
<item show="true" type="list" title="زیرگروه‌ها"/>
<item show="true" type="product" key="new" title="جدیدترین‌ها" theme="normal" items_theme="normal" margin_side="0" margin_top="5" margin_bottom="5" sort="date" order="desc"/>
</category_items>
</config>
'''


@api('config.xml')
def config(r):
    if os.path.exists(CONFIG):
        with open(CONFIG, 'rb') as f:
            return 200, f.read(), 'application/xml; charset=utf-8'
    return 200, MIN_CONFIG.encode(), 'application/xml; charset=utf-8'


@api('menu.xml')
def menu(r):
    a = lambda **k: '<item show="true" %s/>' % ' '.join('%s="%s"' % (n, html.escape(str(v))) for n, v in k.items())
    items = [a(type='category', id=p['id'], title=p['title']) for p in PAGES.values() if p['parent'] == 0]
    items += [a(type=t, title=n) for t, n in (('brands', 'برندها'), ('articles', 'مقالات'), ('wishlist', 'علاقه‌مندی‌ها'),
                                                ('orders', 'سفارش‌ها'), ('messages', 'پیام‌ها'), ('contact', 'تماس با ما'))]
    items += [a(type='page', id=p['id'], title=p['title']) for p in INFO.values()]
    return 200, ('<?xml version="1.0" encoding="utf-8"?>\n<menu>\n%s\n</menu>\n' % '\n'.join(items)).encode(), 'application/xml; charset=utf-8'


@api('phone_detect')
def phone_detect(r):
    try:
        body = base64.b64decode(r.body).decode()
    except Exception:
        body = r.body.decode('utf-8', 'replace')
    model = dict(parse_qsl(body.strip())).get('model', '')
    ph = next((p for p in C['phones'] if any(m in model.lower() for m in p['match'])), None)
    d = {'phone_correct': ph['name'] if ph else '', 'phone_detect': model, 'phone_model': model,
         'phone_id': str(ph['id'] if ph else 0), 'phone_image': r.st('phone', 'ph%d.png' % (ph['id'] if ph else 0)),
         'phone_page_id': str(ph['page_id'] if ph else C['phones'][0]['page_id'])}
    return 200, ('<html><body>%s</body></html>' % html.escape(json.dumps(d, ensure_ascii=False), False)).encode(), 'text/html; charset=utf-8'


@api('device')
def device(r):
    DEVICES.append({k: r.p.get(k, '') for k in ('reg_id', 'device_model', 'version')} | {'user': r.user and r.user['id']})
    return ok(saved=True)


@api('notification')
def notification(r):
    SEEN.add(r.p.get('seen', ''))
    return ok(message_id=r.p.get('seen', ''))


# ---- pages, banners, slider, html pages
@api('pages')
def pages(r):
    return ok(items=[{'id': p['id'], 'image': r.st('pages', 'c%d.png' % p['id']), 'module': '2102', 'order': p['order'],
                      'parent': str(p['parent']), 'title': p['title'], 'menu_title': ''} for p in PAGES.values()
                     if 'parent' not in r.p or p['parent'] == num(r.p['parent'], -1)])  # ?parent=0: the home's top pages


@api('banners')
def banners(r):
    L = sorted((b for b in C['banners'] if b['place'] == r.p.get('place', 'home')), key=lambda b: (b['position'], b['type']))
    return ok(items=[{'banner': r.st('banners', b['image']), 'order': str(i + 1), 'position': str(b['position']),
                      'transparent': b.get('transparent', False), 'type': b['type'], 'url': r.link(b['url']),
                      'title': b['title']} for i, b in enumerate(L)])


@api('slider')
def slider(r):
    return ok(items=[{'image': r.st('slides', s['image']), 'title': s['title'], 'link': s['link'] and r.link(s['link'])}
                     for s in C['slides'] if s['place'] == r.p.get('place', 'home')], slide_dimension={'x': 855, 'y': 314})


@api('page')
def page(r):
    p = INFO.get(num(r.p.get('page_id')))
    if not p:
        return err('صفحه پیدا نشد', 404)
    return ok(page_title=p['title'], page_text=r.x(p['html']), show_comment_form='0')


def resolve(path, q):
    """Site link -> (items for page2api, title) or None."""
    keys = dict.fromkeys(('type', 'page_id', 'post_id', 'module_code', 'brand_id', 'title', 'task', 'entry'), '')
    m = re.match(r'^/(product|category|article|page|brand)/(\d+)/?$', path)
    kind, i = (m[1], int(m[2])) if m else (None, 0)
    if path in ('', '/'):
        keys.update(type='home', title=SITE['title'])
    elif path.rstrip('/') == '/search' and q.get('q'):
        keys.update(type='task', task='search', entry=q['q'], title=q['q'])
    elif kind == 'product' and i in PROD:
        keys.update(module_code='2102', page_id=str(PROD[i]['page']), post_id=str(i), title=PROD[i]['title'])
    elif kind == 'category' and i in PAGES:
        keys.update(module_code='2102', page_id=str(i), post_id='0', title=PAGES[i]['title'])
    elif kind == 'article' and i in ARTS:
        keys.update(module_code='2101', post_id=str(i), title=ARTS[i]['title'])
    elif kind == 'page' and i in INFO:
        keys.update(type='page', page_id=str(i), title=INFO[i]['title'])
    elif kind == 'brand' and i in BRANDS:
        keys.update(type='task', brand_id=str(i), title=BRANDS[i]['name'])
    else:
        return None
    return keys


# ---- products, brands, search
def row(r, p):
    return {'id': str(p['id']), 'title': p['title'], 'thumb': r.st('products', 'p%d-1.png' % p['id']),
            'price': str(p['price']), 'old_price': str(p['old']), 'product_status': p['status']}


DIM = {'thumb': {'x': 300, 'y': 300}, 'normal': {'x': 300, 'y': 300}}


@api('products')
def products(r):
    q, L = r.p, list(PROD.values())
    if q.get('page_id'):
        s = descendants(num(q['page_id'], -1))
        L = [p for p in L if p['page'] in s]
    if q.get('brand_id'):
        L = [p for p in L if p['brand'] == num(q['brand_id'], -1)]
    if q.get('q'):
        L = [p for p in L if q['q'].strip().lower() in p['title'].lower()]
    if q.get('status'):
        L = [p for p in L if p['status'] == num(q['status'], -1)]
    if q.get('off') in ('1', 'true'):
        L = [p for p in L if p['old'] > p['price']]
    if q.get('special') in ('1', 'true'):
        L = [p for p in L if p.get('special')]
    if q.get('relateto'):
        x = PROD.get(num(q['relateto']))
        L = [p for p in L if x and p['page'] == x['page'] and p is not x]
    key = {'hit': 'hit', 'price': 'price'}.get(q.get('sort'), 'date')
    L.sort(key=lambda p: (p[key], p['id']), reverse=q.get('order', 'desc') != 'asc')
    size, pg = max(1, num(q.get('limit'), 10) or 10), max(1, num(q.get('page'), 1))
    return ok(items=[row(r, p) for p in L[(pg - 1) * size:pg * size]], dimension=DIM)


@api('brands')
def brands(r):
    return ok(image_url=r.base + '/static/brands/',
              items=[{'id': str(b['id']), 'image': 'b%d.png' % b['id'], 'name': b['name'], 'slug': b['slug']} for b in BRANDS.values()])


@api('product')
def product(r):
    p = PROD.get(num(r.p.get('id')))
    if not p:
        return err('کالا پیدا نشد', 404)
    p['hit'] += 1
    b = BRANDS.get(p['brand'], {'name': ''})
    det = p.get('details') or [['title', 'مشخصات کلی', ''], ['text', 'برند', b['name'] or '-'],
                               ['text', 'دسته', PAGES[p['page']]['title']], ['yesno', 'موجود', '1' if p['status'] == 1 else '0']]
    imgs = ['p%d-%d.png' % (p['id'], n) for n in range(1, p.get('images', 1) + 1)]
    return ok(item={'id': str(p['id']), 'title': p['title'], 'subtitle': p.get('subtitle', ''),
                    'text': r.x(p.get('text', '<p>%s</p>' % p['title'])), 'thumb': r.st('products', imgs[0]),
                    'price': str(p['price']), 'old_price': str(p['old']), 'product_status': p['status'],
                    'unit': p.get('unit', ''), 'images_url': r.base + '/static/products/', 'images': imgs,
                    'video': r.st('videos', p['video']) if p.get('video') else '',
                    'wished': bool(r.user) and p['id'] in WISH.get(r.user['id'], []),
                    'comments': sum(c['entry'] == p['id'] for c in COMMENTS), 'page_id': str(p['page']),
                    'brand_id': str(p['brand']), 'brand_name': b['name'],
                    'variants': [{'id': str(v['id']), 'title': v['title'], 'price': str(v['price']), 'status': v['status']}
                                 for v in p['variants']],
                    'details': [{'type': t, 'label': l, 'value': v} for t, l, v in det],
                    'related_query': '&relateto=%d' % p['id']})


@api('search')
def search(r):
    q = r.p.get('q', '').strip().lower()
    f = lambda L: [{'id': str(i), 'title': t, 'image': u} for i, t, u, k in L if q and q in k.lower()][:10]
    return ok(products=f([(p['id'], p['title'], r.st('products', 'p%d-1.png' % p['id']), p['title']) for p in PROD.values()]),
              pages=f([(p['id'], p['title'], r.st('pages', 'c%d.png' % p['id']), p['title']) for p in PAGES.values()]),
              brands=f([(b['id'], b['name'], r.st('brands', 'b%d.png' % b['id']), b['name'] + ' ' + b['slug']) for b in BRANDS.values()]))


# ---- comments, wish list, alarm
@api('comments')
def comments(r):
    L = sorted((c for c in COMMENTS if c['entry'] == num(r.p.get('entry_id'), -1)), key=lambda c: (-c['date'], -c['id']))
    if not L:
        return err('نظری ثبت نشده است', 2003)
    pg = max(1, num(r.p.get('page'), 1))
    return ok(total_count=len(L), items=[{'id': str(c['id']), 'entry_id': str(c['entry']), 'author': c['author'],
                                          'date': str(c['date']), 'message': c['message'], 'like': str(c.get('like', 0)),
                                          'deslike': '0', 'childs': '0'} for c in L[(pg - 1) * 10:pg * 10]])


@api('comments/new')
def new_comment(r):
    msg = r.p.get('comment_message', '').strip()
    if not msg:
        return err('متن نظر خالی است', 2001)
    if r.p.get('comment_module_code') == '2104':
        SUGGEST.append(dict(r.p, user=r.user and r.user['id']))
        print('suggestion: %s' % msg, flush=True)
        return ok(comment_status=0)
    if not r.user:
        return E401
    e = num(r.p.get('comment_entry_id'), -1)
    if e not in PROD and e not in ARTS:
        return err('مطلب پیدا نشد', 2002)
    if any(c['entry'] == e and c['message'] == msg and c.get('user') == r.user['id'] for c in COMMENTS):
        return err('این نظر قبلا ثبت شده است', 2000)
    c = {'id': seq('comment'), 'entry': e, 'user': r.user['id'], 'date': int(time.time()), 'message': msg,
         'author': r.p.get('comment_author') or r.user['nickname'] or r.user['username'], 'email': r.p.get('comment_email', '')}
    COMMENTS.append(c)
    return ok(comment_status=1, comment_id=str(c['id']), entry_id=str(e), comment_date=str(c['date']), comment_message=msg)


@api('wishlist')
def wishlist(r):
    if not r.user:
        return E401
    return ok(items=[row(r, PROD[i]) for i in reversed(WISH.get(r.user['id'], []))])


@api('wish')
def wish(r):
    if not r.user:
        return E401
    W = WISH.setdefault(r.user['id'], [])
    if r.p.get('clear'):
        W.clear()
        return ok(clear=True)
    i = num(r.p.get('product_id'))
    if i not in PROD:
        return err('کالا پیدا نشد', 404)
    W.remove(i) if i in W else W.append(i)
    return ok(wished=True, in_wishlist=i in W)


@api('alarm')
def alarm(r):
    i = num(r.p.get('product_id'))
    if i not in PROD:
        return err('کالا پیدا نشد', 404)
    a = {k: r.p.get(k, '') for k in ('alert_email', 'alert_sms', 'alert_reg_id')}
    ALARMS.append(dict(a, id=seq('alarm'), product=i, user=r.user and r.user['id']))
    return ok(alert_id=str(SEQ['alarm']))


# ---- basket, shipping, addresses, payment, checkout, orders
def open_basket(s):
    b = BASKETS.get(s)
    return b if b and b['status'] == 1 else None


def line_info(l):
    p = PROD[l['pid']]
    v = next((v for v in p['variants'] if str(v['id']) == l['vid']), None)
    return p, v, v['price'] if v else p['price']


def totals(b):
    item = sum(l['count'] * line_info(l)[2] for l in b['lines'])
    disc = item * C['coupons'].get(b.get('coupon', '').upper(), 0) // 100
    return item, disc, b.get('post_price', 0), item + b.get('post_price', 0) - disc


@api('basket')
def basket(r):
    q, s = r.p, r.p.get('session', '')
    if 'add' in q:
        p = PROD.get(num(q['add']))
        if not p:
            return err('کالا پیدا نشد', 404)
        if s:
            b = open_basket(s)
            if not b:
                return err('سبد خرید معتبر نیست', 4)
        else:
            b = {'id': secrets.token_hex(5), 'status': 1, 'lines': [], 'user': None, 'buyer': {}}
        vid = '0'
        if p['variants']:
            v = next((v for v in p['variants'] if str(v['id']) == q.get('variant_id')), None)
            if not v:
                return err('مدل کالا را انتخاب کنید', 14)
            if not v['status']:
                return err('این مدل موجود نیست', 13)
            vid = str(v['id'])
        if p['status'] != 1:
            return err('این کالا موجود نیست', 13)
        BASKETS[b['id']] = b
        if r.user:
            b['user'] = r.user['id']
        l = next((l for l in b['lines'] if l['pid'] == p['id'] and l['vid'] == vid), None)
        if not l:
            l = {'pid': p['id'], 'vid': vid, 'count': 0}
            b['lines'].append(l)
        l['count'] += max(1, num(q.get('quantity'), 1))
        return ok(count=len(b['lines']), session_id=b['id'])
    b = open_basket(s)
    if 'remove' in q:
        if not b:
            return err('سبد خرید معتبر نیست', 4)
        b['lines'] = [l for l in b['lines'] if not (l['pid'] == num(q['remove']) and l['vid'] == (q.get('variant_id') or '0'))]
        return ok(count=len(b['lines']))
    if 'check_coupon' in q:
        return ok(check_coupon=bool(b and b['lines'] and q['check_coupon'].strip().upper() in C['coupons']))
    if not b:
        return err('سبد خرید بسته شده است', 10)
    if not b['lines']:
        return err('سبد خرید خالی است', 11)
    items = []
    for l in b['lines']:
        p, v, price = line_info(l)
        items.append({'code': 'P%d' % p['id'], 'count': str(l['count']), 'image': r.st('products', 'p%d-1.png' % p['id']),
                      'price': str(price), 'product_id': str(p['id']), 'sum_price': price * l['count'], 'title': p['title'],
                      'type': 'variable' if v else 'simple', 'variant_id': l['vid'], 'variant_title': v['title'] if v else '',
                      'unit': p.get('unit', '')})
    return ok(basket_status=1, basket_price=totals(b)[0], items=items)


BUYER = ('name', 'family', 'address', 'postalcode', 'tel', 'mobile', 'email', 'state', 'city', 'address_id')


@api('basket/info')
def basket_info(r):
    b = BASKETS.get(r.p.get('session', ''))
    if not b:
        return err('سبد خرید معتبر نیست', 4)
    return ok(**{k: str(b['buyer'].get(k, '')) for k in BUYER})


@api('locations')
def locations(r):
    if 'state' not in r.p:
        return ok(items=[{'id': str(s['id']), 'name': s['name']} for s in STATES.values()])
    s = STATES.get(num(r.p['state']))
    if not s:
        return err('استان پیدا نشد', 404)
    return ok(capital_id=str(s['capital']), items=[{'id': str(c[0]), 'name': c[1]} for c in s['cities']])


def ship_price(m, state, city, item_sum):
    if m.get('cities') and city not in m['cities']:
        return None
    if m.get('free_over') and item_sum >= m['free_over']:
        return 0
    return m['home'] if state == num(SITE['home_state']) else m.get('other')


@api('shipping')
def shipping(r):
    b = open_basket(r.p.get('session', ''))
    if not b or not b['lines']:
        return err('سبد خرید معتبر نیست', 5)
    st, ci = num(r.p.get('state')), num(r.p.get('city'))
    if CITIES.get(ci, (0, -1))[1] != st:
        return err('استان یا شهر نامعتبر است', 8)
    item = totals(b)[0]
    L = [(m, ship_price(m, st, ci, item)) for m in C['shipping']]
    return ok(enable_discount_coupon=True, basket_discount_coupon=b.get('coupon', ''),
              items=[{'id': m['id'], 'label': m['label'], 'name': m['name'], 'price': str(pr)} for m, pr in L if pr is not None])


AF = ('name', 'family', 'address', 'postalcode', 'tel', 'mobile', 'email', 'description', 'state_id', 'city_id')


def check_addr(f):
    if not all(f[k].strip() for k in ('name', 'family', 'address', 'mobile')):
        return 'نام، نام خانوادگی، نشانی و موبایل لازم است'
    if CITIES.get(num(f['city_id']), (0, -1))[1] != num(f['state_id']):
        return 'استان یا شهر نامعتبر است'


def addr_json(a):
    return dict({k: str(a[k]) for k in AF}, id=str(a['id']), state=STATES[num(a['state_id'])]['name'],
                city=CITIES[num(a['city_id'])][0])


@api('addresses')
def addresses(r):
    if not r.user:
        return E401
    q, uid = r.p, r.user['id']
    if 'remove' in q or 'update' in q:
        a = ADDR.get(num(q.get('remove') or q.get('update')))
        if not a or a['user'] != uid:
            return err('نشانی پیدا نشد', 404)
        if 'remove' in q:
            del ADDR[a['id']]
            return ok(removed=True)
    if r.m == 'POST':
        f = {k: q.get(k, '') for k in AF}
        e = check_addr(f)
        if e:
            return err(e, 3)
        if 'update' in q:
            a.update(f)
        else:
            a = dict(f, id=seq('addr'), user=uid)
            ADDR[a['id']] = a
        return ok(id=str(a['id']))
    return ok(items=[addr_json(a) for a in ADDR.values() if a['user'] == uid])


@api('payment')
def payment(r):
    q, b = r.p, open_basket(r.p.get('session', ''))
    if not b or not b['lines']:
        return err('سبد خرید معتبر نیست', 5)
    if q.get('address_id'):
        a = ADDR.get(num(q['address_id']))
        if not a or not r.user or a['user'] != r.user['id']:
            return err('نشانی پیدا نشد', 404)
        f = dict(a, address_id=str(a['id']))
    else:
        f = dict({k: q.get(k, '') for k in AF}, address_id='')
        e = check_addr(f)
        if e:
            return err(e, 3)
    m = next((m for m in C['shipping'] if m['id'] == q.get('post_method')), None)
    st, ci = num(f['state_id']), num(f['city_id'])
    price = m and ship_price(m, st, ci, totals(b)[0])
    if price is None:
        return err('روش ارسال برای این نشانی معتبر نیست', 8)
    code = q.get('basket_discount_coupon', '').strip()
    if code and code.upper() not in C['coupons']:
        return err('کد تخفیف معتبر نیست', 9)
    if r.user:
        b['user'] = r.user['id']
    b['buyer'] = dict({k: f[k] for k in AF[:7]}, state=str(st), city=str(ci), address_id=f['address_id'])
    b.update(post=m['id'], post_price=price, coupon=code, message=q.get('basket_message', ''))
    item, disc, post, total = totals(b)
    return ok(items=C['payments'], update={
        'basket_sum_price': str(total), 'basket_item_price': str(item), 'basket_service_price': '0', 'basket_tax_price': '0',
        'basket_post_price': str(post), 'basket_address': '%s، %s، %s' % (STATES[st]['name'], CITIES[ci][0], f['address']),
        'basket_name': f['name'], 'basket_family': f['family'], 'basket_discount_price': str(-disc),
        'basket_discount_description': 'کد تخفیف %s' % code.upper() if disc else '', 'basket_post_method': m['id']})


def make_order(b, title):
    b['status'] = 3
    item, disc, post, total = totals(b)
    by = b['buyer']
    items = []
    for l in b['lines']:
        p, v, price = line_info(l)
        items.append({'id': str(p['id']), 'thumb': '/static/products/p%d-1.png' % p['id'], 'count': str(l['count']),
                      'price': str(price), 'sum_price': str(price * l['count']), 'title': p['title'],
                      'variant_title': v['title'] if v else ''})
    ORDERS.append({'id': seq('order'), 'user': b['user'], 'date': int(time.time()), 'status_title': title, 'sum_price': total,
                   'family': '%s %s' % (by['name'], by['family']), 'address': by['address'], 'session': b['id'], 'items': items})
    print('order %s closed: %s, sum %d' % (b['id'], title, total), flush=True)
    return total


@api('checkout')
def checkout(r):
    b = open_basket(r.p.get('session', ''))
    if not b or not b['lines'] or 'post' not in b:
        return err('سبد خرید تغییر کرده است، دوباره تلاش کنید', 6)
    for l in b['lines']:
        p, v, _ = line_info(l)
        if p['status'] != 1 or (v and not v['status']):
            return err('«%s» دیگر موجود نیست' % p['title'], 6)
    pm = next((m for m in C['payments'] if m['id'] == r.p.get('payment_method')), None)
    if not pm:
        return err('روش پرداخت معتبر نیست', 8)
    if r.user:
        b['user'] = r.user['id']
    if not pm['online']:
        total = make_order(b, 'ثبت شده، پرداخت در محل')
        return ok(message='سفارش شما ثبت شد', sum=str(total), session=b['id'])
    b['method'] = pm['id']
    return ok(form={'action': r.base + '/api/bank/pay', 'method': 'post',
                    'fields': {'session': b['id'], 'amount': str(totals(b)[3]), 'method': pm['id']}})


def page_html(title, body):
    return 200, ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
                 '<title>%s</title></head><body dir="rtl">%s</body></html>' % (html.escape(title), body)).encode(), 'text/html; charset=utf-8'


@api('payment/form')
def payment_form(r):
    try:
        f = json.loads(r.p.get('data', ''))
        fields = ''.join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(str(v))) for k, v in f['fields'].items())
        return page_html('پرداخت', '<form action="%s" method="%s">%s<button>رفتن به بانک</button></form>'
                         '<script>document.forms[0].submit()</script>' % (html.escape(f['action']), html.escape(f.get('method', 'post')), fields))
    except Exception:
        return page_html('خطا', '<p>اطلاعات پرداخت نامعتبر است</p>')


@api('bank/pay')
def bank_pay(r):
    s = r.p.get('session', '')
    back = '%s/api/bank/callback?session=%s' % (r.base, quote(s))
    state = 'پرداخت انجام شد' if BANK['paid'] else 'پرداخت انجام نشد'
    return page_html('بانک', '<meta http-equiv="refresh" content="2;url=%s"><h3>درگاه بانک (شبیه‌ساز)</h3><p>مبلغ: %s</p>'
                     '<p>%s</p><p><a href="%s">بازگشت به فروشگاه</a></p>' % (html.escape(back), html.escape(r.p.get('amount', '')),
                                                                           state, html.escape(back)))


def intent(**kv):
    return 'intent:#Intent;action=%s;package=%s;%send' % (APP, APP, ''.join(
        'S.%s=%s;' % (k, quote(quote(str(v), safe=''), safe='')) for k, v in kv.items()))


@api('bank/callback')
def bank_callback(r):
    b = open_basket(r.p.get('session', ''))
    if not b or 'method' not in b:
        to = intent(error_code='6', error='سبد خرید معتبر نیست')
    elif not BANK['paid']:
        to = intent(error_code='1', error='پرداخت انجام نشد')
    else:
        total = make_order(b, 'پرداخت شده')
        to = intent(session=b['id'], message='پرداخت با موفقیت انجام شد', sum=str(total))
    return 302, ('<a href="%s">بازگشت به برنامه</a>' % html.escape(to)).encode(), 'text/html; charset=utf-8', {'Location': to}


@api('orders')
def orders(r):
    if not r.user:
        return E401
    pg = max(1, num(r.p.get('page'), 1))  # config number_item_page = 10
    L = [o for o in reversed(ORDERS) if o['user'] == r.user['id']][(pg - 1) * 10:pg * 10]
    return ok(baskets=[dict({k: str(o[k]) for k in ('id', 'family', 'address', 'date', 'status_title', 'sum_price', 'session')},
                            items=[dict(i, thumb=r.base + i['thumb']) for i in o['items']]) for o in L])


# ---- account
def user_json(u):
    return {'id': str(u['id']), 'username': u['username'], 'url': '', 'regdate': str(u['regdate']), 'nickname': u['nickname'],
            'mobile': u['mobile'], 'gender': u.get('gender', '0'), 'email': u['email'], 'avatar': '', 'about': u.get('about', '')}


def signed_in(u):
    u.setdefault('key', secrets.token_hex(16))
    return ok(private_key=u['key'], user=user_json(u))


def find_user(name):
    name = name.strip().lower()
    return next((u for u in USERS.values() if name and name in (u['username'].lower(), u['email'].lower(), u['mobile'])), None)


def new_user(**kw):
    u = dict(dict(id=seq('user'), gender='0', about='', regdate=int(time.time()), nickname='', email='', password=''), **kw)
    USERS[u['id']] = u
    return u


MOBILE = re.compile(r'^09\d{9}$')


@api('signup/fields')
def signup_fields(r):
    return ok(items=C['signup_fields'])


@api('signup')
def signup(r):
    f = {k['name']: r.p.get(k['name'], '').strip() for k in C['signup_fields'] if k['enable']}
    miss = [k['title'] for k in C['signup_fields'] if k['enable'] and k['require'] and not f.get(k['name'])]
    if miss:
        return err('%s لازم است' % '، '.join(miss), 100)
    mob, mail = f.get('user_mobile', ''), f.get('user_email', '')
    if mob and not MOBILE.match(mob):
        return err('شماره موبایل نامعتبر است', 101)
    if mail and '@' not in mail:
        return err('ایمیل نامعتبر است', 101)
    if (mob and find_user(mob)) or (mail and find_user(mail)):
        return err('این موبایل یا ایمیل قبلا ثبت شده است', 102)
    if len(f.get('user_password', '    ')) < 4:
        return err('رمز عبور باید دست کم ۴ حرف باشد', 101)
    return signed_in(new_user(username=mob or mail, mobile=mob, email=mail, nickname=f.get('user_nickname', ''),
                              password=f.get('user_password', '')))


@api('login')
def login(r):
    u = find_user(r.p.get('user_name', ''))
    if not u or not u['password'] or u['password'] != r.p.get('user_password'):
        return err('نام کاربری یا رمز عبور اشتباه است', 103)
    return signed_in(u)


@api('signin_mobile')
def signin_mobile(r):
    m, code = r.p.get('user_mobile', '').strip(), r.p.get('user_code', '').strip()
    if not MOBILE.match(m):
        return err('شماره موبایل نامعتبر است', 101)
    if 'user_code' not in r.p:
        SMS[m] = '%04d' % secrets.randbelow(10000)
        print('SMS to %s: code %s' % (m, SMS[m]), flush=True)
        return ok(sms_sent=1)
    if not code or SMS.get(m) != code:
        return err('کد وارد شده درست نیست', 105)
    del SMS[m]
    return signed_in(find_user(m) or new_user(username=m, mobile=m))


@api('lost_password')
def lost_password(r):
    u = find_user(r.p.get('email', ''))
    if not u:
        return err('کاربری با این مشخصات پیدا نشد', 104)
    print('lost password: would send a new password to %s' % (u['email'] or u['mobile']), flush=True)
    return ok(successful=True)


@api('user')
def user(r):
    u = r.user
    if not u:
        return E401
    if r.m == 'POST':
        nick, mob, mail = (r.p.get(k, '').strip() for k in ('user_nickname', 'user_mobile', 'user_email'))
        if not nick or not MOBILE.match(mob):
            return err('نام و شماره موبایل درست لازم است', 101)
        other = find_user(mob) or (mail and find_user(mail))
        if other and other is not u:
            return err('این موبایل یا ایمیل قبلا ثبت شده است', 102)
        u.update(nickname=nick, mobile=mob, email=mail or u['email'], gender=r.p.get('user_gender') or u.get('gender', '0'))
    return ok(user=user_json(u))


# ---- articles
def art(r, a, *keys):
    d = {'id': str(a['id']), 'title': a['title'], 'thumb': r.st('articles', 'a%d.png' % a['id']), 'date': str(a['date']), 'hit': str(a['hit'])}
    return dict(d, **{k: r.x(a[k]) for k in keys})


@api('articles')
def articles(r):
    pg = max(1, num(r.p.get('page'), 1))
    L = sorted(ARTS.values(), key=lambda a: -a['date'])[(pg - 1) * 10:pg * 10]
    return ok(items=[art(r, a, 'subtitle', 'text') for a in L], dimension={'thumb': {'x': 400, 'y': 250}})


@api('article')
def article(r):
    a = ARTS.get(num(r.p.get('id')))
    if not a:
        return err('مطلب پیدا نشد', 404)
    a['hit'] += 1
    return ok(items=[dict(art(r, a, 'subtitle', 'text'), image='a%d.png' % a['id'], image_url=r.base + '/static/articles/',
                          comments=sum(c['entry'] == a['id'] for c in COMMENTS))], dimension={'normal': {'x': 800, 'y': 500}})


@api('articles/related')
def related(r):
    i = num(r.p.get('id'))
    return ok(items=[art(r, a) for a in sorted(ARTS.values(), key=lambda a: -a['date']) if a['id'] != i][:4],
              dimension={'normal': {'x': 400, 'y': 250}})


# ---- test-only stand-in routes
def stub(r, name):
    if name == 'sms':
        c = SMS.get(r.p.get('mobile', ''))
        return ok(code=c) if c else err('کدی فرستاده نشده است', 404)
    if name == 'bank':
        BANK['paid'] = r.p.get('paid') in ('1', 'true')
        return ok(paid=BANK['paid'])
    if name == 'site':
        SITE.update({k: v for k, v in r.p.items() if k in ('min_version', 'last_version')})
        return ok(min_version=SITE['min_version'], last_version=SITE['last_version'])
    if name == 'received':
        return ok(devices=DEVICES, seen=sorted(SEEN), suggestions=[x.get('comment_message', '') for x in SUGGEST])
    return err('not found', 404)


# ---- static: generated pictures, dummy video
SIZES = {'slides': (855, 314), 'banners': (600, 300), 'brands': (200, 200), 'pages': (128, 128), 'articles': (400, 250),
         'normal': (800, 500)}
COLOURS = [(229, 57, 53), (30, 136, 229), (67, 160, 71), (251, 140, 0), (142, 36, 170), (0, 137, 123)]
VIDEO = b'\0\0\0\x1cftypisom\0\0\x02\0isomiso2mp41\0\0\0\x08free'


def png(name, w, h):
    fg, bg = bytes(COLOURS[zlib.crc32(name.encode()) % len(COLOURS)]), b'\xf0\xf0\xf0'
    rad, rows = min(w, h) * 0.35, []
    for y in range(h):
        d = 1 - ((y + .5 - h / 2) / rad) ** 2
        a = b = 0
        if d > 0:
            a, b = int(w / 2 - rad * d ** .5), int(w / 2 + rad * d ** .5)
        rows.append(b'\0' + bg * a + fg * (b - a) + bg * (w - b))
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + ch(b'IDAT', zlib.compress(b''.join(rows), 9)) + ch(b'IEND', b''))


def static(path):
    m = re.match(r'^/static/((?:[\w-]+/)*)([\w-]+?)(?:_(\d+)x)?\.(png|jpe?g|gif|webp)$', path)
    if m:
        w, h = SIZES.get(m[1].strip('/').split('/')[-1], (300, 300))
        if m[3]:
            w, h = min(2000, max(16, int(m[3]))), min(2000, max(16, int(m[3]) * h // w))
        return 200, png(m[2], w, h), 'image/png'
    if re.match(r'^/static/videos/[\w-]+\.mp4$', path):
        return 200, VIDEO, 'video/mp4'
    return 404, b'not found', 'text/plain'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve()

    do_POST = do_GET

    def log_message(self, *a):
        pass

    def parse_request(self):  # raw UTF-8 in a URL: percent-encode it before the request line is split
        self.raw_requestline = re.sub(rb'[\x80-\xff]', lambda m: b'%%%02X' % m[0][0], self.raw_requestline)
        return super().parse_request()

    def serve(self):
        path = unquote(self.path)
        u = urlsplit(self.path)
        params = dict(parse_qsl(u.query, keep_blank_values=True))
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)) if self.command == 'POST' else b''
        if self.command == 'POST' and not u.path.endswith('phone_detect'):
            params.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        params.setdefault('private_key', self.headers.get('X-Private-Key', ''))
        r = Req(self.command, params, 'http://' + (self.headers.get('Host') or 'localhost:%d' % PORT), body)
        try:
            with LOCK:
                if u.path.startswith('/static/'):
                    res = static(u.path)
                elif u.path.startswith('/api/'):
                    f = API.get(u.path[5:].strip('/'))
                    res = f(r) if f else err('مسیر پیدا نشد', 404)
                elif u.path.startswith('/stub/'):
                    res = stub(r, u.path[6:].strip('/'))
                else:
                    k = resolve(u.path, params)
                    if 'page2api' in params:
                        res = ok(items=k) if k else err('صفحه پیدا نشد', 404)
                    else:
                        res = page_html(k['title'], '<h1>%s</h1>' % html.escape(k['title'])) if k else (404, b'not found', 'text/plain')
        except Exception as e:
            traceback.print_exc()
            res = err('خطای سرور: %s' % e, 500)
        if isinstance(res, dict):
            res = 200, json.dumps(res, ensure_ascii=False).encode(), 'application/json; charset=utf-8'
        status, data, ctype = res[:3]
        rng = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range', ''))
        extra = dict(res[3]) if len(res) > 3 else {}
        if rng and status == 200 and ctype.startswith('video'):
            a = int(rng[1] or 0)
            e = min(int(rng[2] or len(data) - 1), len(data) - 1)
            status, extra['Content-Range'], data = 206, 'bytes %d-%d/%d' % (a, e, len(data)), data[a:e + 1]
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        if ctype.startswith('video'):
            self.send_header('Accept-Ranges', 'bytes')
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
        print('%s %s %d' % (self.command, path, status), flush=True)


if __name__ == '__main__':
    PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    print('shop stub serving on http://localhost:%d' % PORT, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
