#!/usr/bin/env python3
"""Stand-in for redex.py: reads the config and runs the instrumentor on the APK with it."""
import argparse
import json
import subprocess
import sys

parser = argparse.ArgumentParser()
for option in ('--config', '--instrumentor', '--specs'):
    parser.add_argument(option, required=True)
parser.add_argument('input')
parser.add_argument('output')
args = parser.parse_args()
with open(args.config) as config:
    specs_entry = json.load(config)['specs_entry']
sys.exit(subprocess.call(
    [args.instrumentor, args.input, args.output, args.specs, specs_entry]))
