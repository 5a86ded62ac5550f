#!/usr/bin/perl
# Stand-in for the cluster home's patch action script, which these machines lack: it prints the
# phase and the options it was given, one a line, and fails when no phase is given.
use strict;
use warnings;
$| = 1;
my @phase = grep { /^-(prepatch|postpatch)$/ } @ARGV;
die "rootcrs.pl: no -prepatch or -postpatch given\n" unless @phase;
print "patch action $phase[0]\n";
print "option $_\n" foreach grep { $_ ne $phase[0] } @ARGV;
print "patch action $phase[0] done\n";
