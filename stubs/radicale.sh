#!/usr/bin/env bash
# Stands in for a CalDAV/CardDAV server (Nextcloud, Baikal, iCloud and the like): Debian's Radicale on loopback,
# user "test", password "test", with a calendar, a task list and an address book.
# Usage: stubs/radicale.sh [port] [data-dir]; the account's URL is then http://127.0.0.1:<port>/
set -eu
port=${1:-5232}
dir=${2:-/tmp/prilelia-radicale}
root=$dir/collections/collection-root/test
mkdir -p "$root/calendar" "$root/tasks" "$root/contacts"
printf 'test:test\n' > "$dir/users"
printf '{"tag": "VCALENDAR", "D:displayname": "Calendar", "C:supported-calendar-component-set": "VEVENT"}' > "$root/calendar/.Radicale.props"
printf '{"tag": "VCALENDAR", "D:displayname": "Tasks", "C:supported-calendar-component-set": "VTODO"}' > "$root/tasks/.Radicale.props"
printf '{"tag": "VADDRESSBOOK", "D:displayname": "Contacts"}' > "$root/contacts/.Radicale.props"
exec radicale --server-hosts "127.0.0.1:$port" --auth-type htpasswd --auth-htpasswd-filename "$dir/users" \
    --auth-htpasswd-encryption plain --storage-filesystem-folder "$dir/collections"
