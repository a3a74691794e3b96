#!/bin/bash
# Starts on 127.0.0.1 what the tests and the start command need, then waits until each answers:
#  - Samba: the real Debian smbd (SMB1/NT1 allowed, for jcifs 1.3.17) on port 445, share "videos"
#    = stubs/run/share, for the Samba profile;
#  - FTP: the real Debian vsftpd on port 2121, root stubs/run/ftp, for the FTP profile;
#  - the local stand-in of the subtitle sites (stubs/sites/SiteStandIn.java) on ports 80 and 443.
# User "mighty", password "subs" (a system user, created if missing) for Samba and FTP.
# Run as root. Everything it writes goes under stubs/run (gitignored); running it again stops the
# servers it started before (pid files in stubs/run) and starts them afresh.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=$ROOT/stubs/run
# The servers' files lie where their user can reach them whatever the clone's folder (/root is
# closed to others); stubs/run/share and stubs/run/ftp point there.
DATA=/srv/mightysubs
S=$RUN/samba
USER_NAME=mighty
USER_PASS=subs
FTP_PORT=2121

# True while the process runs (a zombie left to an init that does not reap counts as gone).
alive() {
    [ -n "$1" ] && grep -q '^State:[[:space:]]*[^Z[:space:]]' "/proc/$1/status" 2>/dev/null
}

# Stops the process of a pid file if it is still the one named by the pattern.
stop() {
    local pid
    [ -f "$1" ] || return 0
    pid=$(cat "$1")
    if alive "$pid" && { readlink "/proc/$pid/exe"; tr '\0' ' ' < "/proc/$pid/cmdline"; } | grep -q "$2"; then
        kill "$pid"
        for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
    fi
    rm -f "$1"
}

# Waits (60 s at most) until 127.0.0.1:port accepts connections while the pid file's process
# lives, then prints the line of that server.
wait_port() {
    for _ in $(seq 600); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then echo "up    $3"; return 0; fi
        alive "$(cat "$2" 2>/dev/null)" || break
        sleep 0.1
    done
    echo "DOWN  $3" >&2
    return 1
}

for f in "$S"/run/*.pid; do stop "$f" "smbd\|samba-dcerpcd\|rpcd_"; done
stop "$RUN/vsftpd.pid" vsftpd
stop "$RUN/sites.pid" SiteStandIn

mkdir -p "$DATA/share" "$DATA/ftp" "$DATA/vsftpd-empty" \
    "$S"/{private,lock,state,cache,run,ncalrpc,bind-dns,log}
chmod 700 "$S/private"
chmod 755 "$DATA" "$DATA/vsftpd-empty"
for d in share ftp; do [ -L "$RUN/$d" ] || rm -rf "${RUN:?}/$d"; ln -sfn "$DATA/$d" "$RUN/$d"; done

# The user of both servers.
id "$USER_NAME" >/dev/null 2>&1 || useradd -M -d "$DATA/ftp" -s /bin/bash "$USER_NAME"
echo "$USER_NAME:$USER_PASS" | chpasswd
chown "$USER_NAME:" "$DATA/share" "$DATA/ftp"

# Samba
cat > "$S/smb.conf" <<EOF
[global]
   server role = standalone server
   workgroup = WORKGROUP
   interfaces = 127.0.0.1
   bind interfaces only = yes
   smb ports = 445
   disable netbios = yes
   server min protocol = NT1
   ntlm auth = yes
   map to guest = never
   passdb backend = tdbsam:$S/private/passdb.tdb
   private dir = $S/private
   lock directory = $S/lock
   state directory = $S/state
   cache directory = $S/cache
   pid directory = $S/run
   ncalrpc dir = $S/ncalrpc
   binddns dir = $S/bind-dns
   log file = $S/log/%m.log
   max log size = 1000
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes

[videos]
   path = $DATA/share
   valid users = $USER_NAME
   read only = no
EOF
printf '%s\n%s\n' "$USER_PASS" "$USER_PASS" | smbpasswd -c "$S/smb.conf" -s -a "$USER_NAME" >/dev/null
smbd -D -s "$S/smb.conf"

# FTP
cat > "$RUN/vsftpd.conf" <<EOF
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=$FTP_PORT
background=NO
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
local_root=$DATA/ftp
chroot_local_user=YES
allow_writeable_chroot=YES
pasv_enable=YES
pasv_min_port=21100
pasv_max_port=21110
utf8_filesystem=YES
seccomp_sandbox=NO
secure_chroot_dir=$DATA/vsftpd-empty
pam_service_name=vsftpd
xferlog_enable=YES
vsftpd_log_file=$RUN/vsftpd.log
EOF
setsid bash -c 'echo $$ > "$1/vsftpd.pid"; exec vsftpd "$1/vsftpd.conf"' - "$RUN" > /dev/null 2>&1 < /dev/null &

# The subtitle sites' stand-in
cd "$ROOT"
setsid bash -c 'echo $$ > stubs/run/sites.pid; exec java stubs/sites/SiteStandIn.java stubs/run' > "$RUN/sites.log" 2>&1 < /dev/null &

sleep 0.5  # lets the pid files be written
fail=0
wait_port 445 "$S/run/smbd.pid" "Samba  smb://127.0.0.1/videos/ (SMB1/NT1 allowed) -> $RUN/share, user $USER_NAME / $USER_PASS, log $S/log" || fail=1
wait_port "$FTP_PORT" "$RUN/vsftpd.pid" "FTP    ftp://127.0.0.1:$FTP_PORT/ (passive) -> $RUN/ftp, user $USER_NAME / $USER_PASS, log $RUN/vsftpd.log" || fail=1
wait_port 80 "$RUN/sites.pid" "Sites  http://127.0.0.1:80, log $RUN/sites.log" || fail=1
wait_port 443 "$RUN/sites.pid" "Sites  https://127.0.0.1:443" || fail=1
exit $fail
