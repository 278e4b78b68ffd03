#!/usr/bin/env bash
# Stand-in for a printer: CUPS with Debian's cups-pdf printer ("PDF") as the default printer. Each print job
# becomes a PDF file in ~/PDF of the user who printed (see /etc/cups/cups-pdf.conf). Java hands its print jobs
# to lpr (cups-bsd). Run as root.
set -euo pipefail
if ! command -v lpadmin >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
    apt-get update
    apt-get install -y --no-install-recommends cups cups-bsd printer-driver-cups-pdf
fi
running() { lpstat -r 2>/dev/null | grep -q "scheduler is running"; }
running || cupsd
for i in $(seq 30); do running && break; sleep 1; done
# Java asks for a cover page where it cannot reach CUPS over IPP (e.g. in a network namespace), and cups-pdf writes
# only the first document of a job: cupsSingleFile runs it once per document, so the job's PDF is its last, the view.
lpadmin -p PDF -E -v cups-pdf:/ -P <(sed '/^\*PCFileName/a *cupsSingleFile: True' /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd)
lpadmin -d PDF
